/*
 * Supplies the rows of the multi-select list, using the base SNMainListAdapter for the notes,
 * section titles and thumbnails. Each row is a CheckableView wrapped around the normal list item,
 * so the ListView's checked state shows as a selected checkbox and a background colour. getView
 * creates a row only when no recycled view is given, caches its subviews in a ViewHolder stored as
 * the view's tag, and fills the section header, title, tags, dates, number and thumbnail of the
 * note at that position.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.core.Row;

import java.util.ArrayList;

public class SNMultipleSelectListAdapter extends SNMainListAdapter
{

    /**
     * Holds each row's subviews so findViewById runs only once, when the row is created.
     */
    static class ViewHolder {
        Button check;
        TextView section_header;
        ImageView thumbnail;
        TextView title;
        TextView tag;
        TextView date;
        TextView number;
        TextView take_date;
    }

    public SNMultipleSelectListAdapter(Context context, ArrayList<Row> notes, SNSectionInfo sectionTitleAndKind) {
        super(context, notes, sectionTitleAndKind);
    }

    /**
     * Implementing Checkable lets the ListView set and read the row's checked state, which is kept
     * in the checkbox button's selected flag.
     */
    class CheckableView extends FrameLayout implements Checkable {
        private Button mCheckButton;
        private View mRoot;

        public CheckableView(Context context)
        {
            super(context);

            // AbsListView parameters are needed because this view is a list row; it fills the
            // width and wraps its height.
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            // Inflated without attaching and then added with addView, so it becomes this frame's
            // only child.
            mRoot = mInflater.inflate(R.layout.main_list_item, this, false);
            mCheckButton = (Button)mRoot.findViewById(R.id.checkbox);

            addView(mRoot);
        }


        /**
         * Checking also switches the row background between the selected and unselected colours.
         */
        public void setChecked(boolean checked) {
            mCheckButton.setSelected(checked);
            if (checked) {
                mRoot.setBackgroundColor(getResources().getColor(R.color.selected_item_bg));
            } else {
                mRoot.setBackgroundColor(getResources().getColor(R.color.unselected_item_bg));
            }
        }

        public boolean isChecked() {
            return mCheckButton.isSelected();
        }

        public void toggle() {
            setChecked(!isChecked());
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = new CheckableView(mContext);

            holder = new ViewHolder();
            holder.check = (Button)convertView.findViewById(R.id.checkbox);
            holder.section_header = (TextView)convertView.findViewById(R.id.main_list_section_header);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.main_list_item_thumbnail);
            holder.title = (TextView)convertView.findViewById(R.id.main_list_item_title);
            holder.tag = (TextView)convertView.findViewById(R.id.main_list_item_tag);
            holder.date = (TextView)convertView.findViewById(R.id.main_list_item_date);
            holder.number = (TextView)convertView.findViewById(R.id.main_list_item_number);
            holder.take_date = (TextView)convertView.findViewById(R.id.main_list_item_take_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The base class maps only some positions to a section title; the header is shown there
        // and set to GONE elsewhere, so a recycled row does not keep an old header.
        String sectionTitle = mSectionMap.get(position);
        if (sectionTitle != null) {
            holder.section_header.setText(sectionTitle);

            holder.section_header.setVisibility(View.VISIBLE);
            holder.section_header.setClickable(false);
        } else {
            holder.section_header.setVisibility(View.GONE);
        }


        Row item = getItem(position);
        holder.title.setText(item.getString("title"));

        // Tags are joined with commas and no spaces: a list of "a" and "b" shows as "a,b", and an
        // empty list shows as an empty string.
        ArrayList<Object> tag_list = item.getList("tag");
        String tag = new String("");
        boolean flag = false;
        for (Object item_tag : tag_list) {
            if (flag) {
                tag += ",";
            }
            flag = true;
            tag += item_tag;
        }
        holder.tag.setText(tag);
        // An empty date shows the empty-section label instead of a converted date.
        holder.date.setText(!item.getString("date").equals(""  ) ? SNGlobal.dateI2D(item.getString("date")) : mContext.getResources().getString(R.string.empty_section_label));
        holder.number.setText(item.getString("number"));
        // Only the first 10 characters of take_date are converted, so take_date must have at least
        // 10 characters or substring throws.
        holder.take_date.setText(SNGlobal.dateI2D(item.getString("take_date").substring(0 , 10)));
        holder.thumbnail.setImageBitmap(readThumbnail(item));

        return convertView;
    }

}
