/*
 * Backs an expandable list of product options: each group is a ProductOptionGroup, and its rows
 * are the ProductOption entries at the same index in the parallel children list, so groups.get(i)
 * and children.get(i) must stay in step. Row views show each option's name, its price and a
 * checked or unchecked state. Group headers show the group name plus the names of its checked
 * options. Both view methods inflate a layout once, cache its child views in a holder stored as
 * the view's tag, and rebind that holder on reuse. Callers toggle isChecked on options, and
 * resetChecked and getTotalSelected act on or read those flags.
 */
package ro.ixnenia.wuxing.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;

public class ProductOptionsExAdapter extends BaseExpandableListAdapter {

    private Context context;
    public ArrayList<ProductOptionGroup> groups;
    /**
     * The outer index matches groups; getChildrenCount and getChild index into it directly, so a
     * group with no list here throws.
     */
    public ArrayList<ArrayList<ProductOption>> children;

    public int groupResourceLayout;
    public int optionResourceLayout;
    /**
     * When true, group headers are tinted by whether any option is chosen; when false,
     * getGroupView leaves the header color as the layout or an earlier bind set it.
     */
    private boolean display_red = false;

    public ProductOptionsExAdapter(Context context, ArrayList<ProductOptionGroup> groups,
                                   ArrayList<ArrayList<ProductOption>> children, boolean display_red,
                                   int groupLayoutResource, int optionLayoutResource) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.display_red = display_red;

        groupResourceLayout = groupLayoutResource;
        optionResourceLayout = optionLayoutResource;
    }

    /**
     * Appends an option under its group, adding the group at the end if it is new; a group already
     * present is found by equals, so it is never added twice. At most one inner list is added per
     * call, so groups and children stay aligned only if children already has a list for every
     * earlier group. E.g. with 2 groups and 2 lists, a new group gets index 2, children.size() 2 <
     * 3 holds, and a third list is created.
     */
    public void addItem(ProductOption optiune, ProductOptionGroup grupa) {
        if (!groups.contains(grupa)) {
            groups.add(grupa);
        }
        int index = groups.indexOf(grupa);
        if (children.size() < index + 1) {
            children.add(new ArrayList<ProductOption>());
        }
        children.get(index).add(optiune);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * Child ids are just the position within the group, so they are unique only inside one group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public static class POChildViewHolder {
        public LobsterTextView tvProductOptionName;
        public OxygenTextBoldView tvProductOptionPrice;
        public ImageView ivRowProductOptionCheck;
    }

    /**
     * A null option skips all binding and returns convertView as passed, which is null when there
     * is nothing to recycle.
     */
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ProductOption po = (ProductOption) getChild(groupPosition, childPosition);
        if (po != null) {
            POChildViewHolder holder;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the list's layout parameters are not applied to
                // the row root.
                convertView = infalInflater.inflate(optionResourceLayout, null);

                holder = new POChildViewHolder();
                holder.tvProductOptionName = (LobsterTextView) convertView.findViewById(R.id.tvProductOptionName);
                holder.tvProductOptionPrice = (OxygenTextBoldView) convertView.findViewById(R.id.tvProductOptionPrice);
                // The name view's tag is set only when the row is first inflated, so on reuse it
                // still holds the option bound at that time.
                holder.tvProductOptionName.setTag(po);
                holder.ivRowProductOptionCheck = (ImageView) convertView.findViewById(R.id.ivRowProductOptionCheck);

                convertView.setTag(holder);
            } else {
                holder = (POChildViewHolder) convertView.getTag();
            }

            // Any failure while binding is printed and swallowed, leaving the row partly bound
            // instead of crashing the list.
            try {
                holder.tvProductOptionName.setTextColor(po.isChecked ? context.getResources().getColor(R.color.verde28) : context.getResources().getColor(R.color.mov));
                holder.tvProductOptionName.setText(Html.fromHtml(po.name));
                holder.tvProductOptionName.setTypeface(null, Typeface.BOLD);
                // A full-price group shows the product price plus the option price, rounded to
                // cents, e.g. 20 + 5 as "25.0 <currency>". Otherwise only the surcharge is shown,
                // e.g. "+ 5.0 <currency>".
                if (po.product_option_group.is_full_price)
                    holder.tvProductOptionPrice.setText(String.format("%s %s", Math.round((po.product_option_group.product.price + po.price) * 100) / 100.0, po.currency.name));
                else
                    holder.tvProductOptionPrice.setText(String.format("+ %s %s", po.price, po.currency.name));

                holder.ivRowProductOptionCheck.setBackgroundResource(po.isChecked ? R.drawable.btn_checked_on : R.drawable.btn_checked_off);
                ((LinearLayout) holder.ivRowProductOptionCheck.getParent().getParent()).setBackgroundResource(po.isChecked ? R.drawable.product_option_on : R.drawable.product_option_selector);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public static class POGroupViewHolder {
        public LobsterTextView tvPOGName;
        public ImageView topImg;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        ProductOptionGroup par = (ProductOptionGroup) getGroup(groupPosition);
        POGroupViewHolder viewholder;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(groupResourceLayout, null);

            viewholder = new POGroupViewHolder();
            viewholder.tvPOGName = (LobsterTextView) convertView.findViewById(R.id.tvPOGName);
            viewholder.topImg = (ImageView) convertView.findViewById(R.id.topImg);

            convertView.setTag(viewholder);
        } else {
            viewholder = (POGroupViewHolder) convertView.getTag();
        }
        if (par != null) {
            try {
                // The top image is hidden only on the first group and shown above every later
                // header.
                if (groupPosition == 0) {
                    viewholder.topImg.setVisibility(View.GONE);
                } else viewholder.topImg.setVisibility(View.VISIBLE);

                // Header text starts as "name :"; String.valueOf turns a null name into "null".
                String toDisplay = new StringBuilder(String.valueOf(par.name)).append(" :").toString();

                // Checked names come from the group's own options list, not from children. E.g.
                // checked "Ham " and "Olives" build " (Ham, Olives, ", the substring drops the
                // last ", " and the result is "Name : (Ham, Olives)". The count check guarantees
                // at least one trailing ", " exists to cut.
                if (getTotalSelectedInGroup(par) > 0) {
                    String optiunile = " (";
                    for (ProductOption opt : par.options) {
                        if (opt.isChecked) {
                            optiunile = new StringBuilder(optiunile).append(opt.name.trim()).append(", ").toString();
                        }
                    }
                    optiunile = optiunile.substring(0, optiunile.length() - 2);
                    optiunile = new StringBuilder(optiunile).append(")").toString();
                    toDisplay = new StringBuilder(toDisplay).append(optiunile).toString();

                    if (display_red) {
                        viewholder.tvPOGName.setTextColor(context.getResources().getColor(R.color.mov_pizzicato));
                    }
                } else {
                    if (display_red) {
                        viewholder.tvPOGName.setTextColor(context.getResources().getColor(R.color.rosu));
                    }
                }

                viewholder.tvPOGName.setText(toDisplay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Linear search returning the first group whose name equals group_name, or null when none
     * matches.
     */
    public ProductOptionGroup getGroupByName(String group_name) {
        for (ProductOptionGroup grupa : groups) {
            if (grupa.name.equals(group_name)) return grupa;
        }
        return null;
    }

    /**
     * Clears isChecked on every option in the named group's children list; an unknown name or an
     * empty adapter does nothing. Only the flags change, and nothing here asks the list to redraw.
     */
    public void resetChecked(String group_name) {
        if (groups.size() > 0 && children.size() > 0) {
            ProductOptionGroup grp = getGroupByName(group_name);
            if (grp != null) {
                int index = groups.indexOf(grp);
                if (index >= 0)
                    for (ProductOption opt : children.get(index)) {
                        opt.isChecked = false;
                    }
            }
        }
    }

    /**
     * Changes only the flag; header colors follow it on the next getGroupView.
     */
    public void setDisplayRules(boolean display_red) {
        this.display_red = display_red;
    }

    /**
     * Sums each group's getTotalPriceSelected; with no groups the result is 0.
     */
    public double getTotalSelected() {
        double result = 0;
        if (this.getGroupCount() > 0) {
            for (ProductOptionGroup grp : groups) {
                result += grp.getTotalPriceSelected();
            }
        }
        return result;
    }

    /**
     * Counts checked options in group.options; getGroupView uses a nonzero count to decide whether
     * to list the chosen names.
     */
    public int getTotalSelectedInGroup(ProductOptionGroup group) {
        int selected = 0;
        for (ProductOption po : group.options) {
            if (po.isChecked) selected++;
        }
        return selected;
    }
}
