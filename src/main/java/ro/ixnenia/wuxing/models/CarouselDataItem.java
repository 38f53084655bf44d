/*
 * Value object for one category cell, built from picture path, date, text and id; the linked
 * CategoryModel is attached afterwards.
 */
package ro.ixnenia.wuxing.models;

/**
 * One menu category as the category screens show it: picture, name and id.
 */
public class CarouselDataItem {

    private String imgPath;
    private long date;
    private String docText;
    private int id;
    /**
     * Null until setAssocCategory is called; the constructor does not set it.
     */
    private CategoryModel assocCategory;

    public CarouselDataItem(String imgPath, long date, String text, int id) {
        this.imgPath = imgPath;
        this.date = date;
        this.docText = text;
        this.id = id;
    }

    /**
     * The id CategoriesGridAdapter returns as the item id.
     */
    public int getID() {
        return id;
    }

    public String getDocText() {
        return docText;
    }

    public String getImgPath() {
        return imgPath;
    }

    public CategoryModel getAssocCategory() {
        return assocCategory;
    }

    public void setAssocCategory(CategoryModel category) {
        this.assocCategory = category;
    }
}
