/*
 * Binds a list of Model entries to rows built from the items_list layout, showing each app's name,
 * size, icon and a check box that mirrors the entry's selected flag. getView inflates a row only
 * when no recycled view is given, and keeps the row's child views in a ViewHolder stored as the
 * row's tag. Each check box carries its row position as a tag, so the shared CheckListener can
 * write a check change back to the matching Model. updateList swaps the contents in place and
 * redraws.
 */
package com.ixnerex.osshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends ArrayAdapter <Model>
{
    Context context;
    List<Long> appsize = new ArrayList<Long>();
    boolean checkAll_flag = false;
    boolean checkItem_flag=false;
    List<Model> list = new ArrayList<Model>();



    ImageAdapter(Context context, List<Model> list)
    {
        super(context, R.layout.items_list, R.id.app_name, list);
        this.context = context;
        this.list=list;

    }

    /**
     * Clears and refills the same list object the superclass was given, so the adapter keeps
     * showing this list. If the adapter's own list is passed in, clear empties it before the copy,
     * and no rows remain.
     */
    public void updateList(List<Model> newlist)
    {
        list.clear();
        list.addAll(newlist);
        notifyDataSetChanged();
    }


    /**
     * Holds a row's child views so that a recycled row reuses them instead of looking each one up
     * again.
     */
    static class ViewHolder
    {
        protected TextView appNameText;
        protected TextView appSizeText;
        protected TextView packageNameText;
        protected ImageView appIconView;
        protected CheckBox checkbox;
    }

    @Override
    @SuppressLint("WrongConstant")
    public View getView (final int position, View convertView, ViewGroup parent)

{

    ViewHolder viewHolder=null;

 if (convertView==null)

    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.items_list, parent, false);

        viewHolder=new ViewHolder();

        viewHolder.appNameText=convertView.findViewById(R.id.app_name);
        viewHolder.appSizeText=convertView.findViewById(R.id.app_size);
        viewHolder.packageNameText=convertView.findViewById(R.id.package_name);
        viewHolder.appIconView=convertView.findViewById(R.id.app_icon);
        viewHolder.checkbox =convertView.findViewById(R.id.item_checkBox) ;
        // Tapping the box itself does nothing; here its state changes only through setChecked
        // further down.
        viewHolder.checkbox.setClickable(false);
        viewHolder.checkbox.setOnCheckedChangeListener(new CheckListener());

        convertView.setTag(viewHolder);
        convertView.setTag(R.id.app_name,viewHolder.appNameText);
        convertView.setTag(R.id.app_size,viewHolder.appSizeText);
        convertView.setTag(R.id.package_name,viewHolder.packageNameText);
        convertView.setTag(R.id.app_icon,viewHolder.appIconView);
        convertView.setTag(R.id.item_checkBox,viewHolder.checkbox);

    }
    else
    {
        viewHolder=(ViewHolder) convertView.getTag();
    }

    // This must come before setChecked further down. setChecked fires CheckListener, which reads
    // this tag, so a recycled row with a stale tag would write the new state into the old
    // position's Model.
    viewHolder.checkbox.setTag(position);

    viewHolder.appNameText.setText(list.get(position).getName());

        double sizeBytes= list.get(position).getAppSize();

        double sizeMb= sizeBytes/(1024*1024);

        // The truncated whole-megabyte count picks the unit. For example, 3670016 bytes gives 3.5,
        // which truncates to 3, so the size shows as 3.5 mb.
        long sizeMbLong=(long) sizeMb;

        double sizeKb= sizeMb*1024;


        String sizeString;

        // Any size under 1024*1024 truncates to 0 and is shown in kb. For example, 524288 gives
        // 0.5, shown as 512.0 kb. doubleValue drops trailing zeros, so 1.50 prints as 1.5.
        if (sizeMbLong==0)
        {
            sizeString= new BigDecimal(sizeKb).setScale(2, RoundingMode.HALF_UP).doubleValue()+ context.getString(R.string.kb);
        }
        else
            sizeString= new BigDecimal(sizeMb).setScale(2, RoundingMode.HALF_UP).doubleValue()+context.getString(R.string.mb);



    viewHolder.appSizeText.setText(sizeString);




    // setBackground exists from API 16; older versions use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    {
        viewHolder.appIconView.setBackground(list.get(position).getAppIcon());

    }
    else
    {
        viewHolder.appIconView.setBackgroundDrawable(list.get(position).getAppIcon());
    }


    viewHolder.checkbox.setChecked(list.get(position).isSelected());


    return convertView;
}

        class CheckListener implements CompoundButton.OnCheckedChangeListener
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {


                int position=(Integer) buttonView.getTag();
                list.get(position).setSelected(buttonView.isChecked());


            }
        }
}
