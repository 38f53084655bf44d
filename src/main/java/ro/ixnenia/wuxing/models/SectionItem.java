/*
 * Groups a category with its cart items for a sectioned list. It also keeps a product count that
 * is stored separately and not derived from the list size.
 */
package ro.ixnenia.wuxing.models;

import java.util.ArrayList;

public class SectionItem {

    public CategoryModel mCategory;
    public ArrayList<CartItem> mProducts;
    public int mProductsNr = 0;

    public SectionItem() {
        this.mProducts = new ArrayList<CartItem>();
    }

    public SectionItem(CategoryModel category, ArrayList<CartItem> products, int nr) {
        this.mCategory = category;
        this.mProducts = products;
        this.mProductsNr = nr;
    }

    public int getTotalProducts() {
        return this.mProductsNr;
    }

    public void setTotalProducts(int nr) {
        this.mProductsNr = nr;
    }
}
