package ro.ixnenia.wuxing.adapters;

/**
 * Adapter type of MainActivity's category list field; the category grid replaced the list.
 */
public class CategoriesListAdapter {
}
