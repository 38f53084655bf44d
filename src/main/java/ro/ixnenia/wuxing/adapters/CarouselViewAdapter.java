package ro.ixnenia.wuxing.adapters;

/**
 * Adapter type of MainActivity's carousel field; the category grid replaced the carousel.
 */
public class CarouselViewAdapter {
}
