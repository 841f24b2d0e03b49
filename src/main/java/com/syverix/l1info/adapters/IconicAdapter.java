/*
 * Generic list adapter that copies values from each row map onto up to five views. The view ids in
 * `to` and the keys in `from` have fixed roles by index: label, extra text, source, check mark and
 * picture. The `alternate` flag picks between two styles. Alternating backgrounds put the source
 * at the top right. A plain, optionally themed background puts the source along the bottom, and
 * the extra text is laid over the picture as a translucent bar. Picture URLs go to a
 * BitmapDownloader owned by the adapter, and a drawable from setDefaultPic is used when a
 * non-alternating row has no URL. SectionIndexer calls are answered from the `sections` array and
 * `alphaIndexer` map.
 */
package com.syverix.l1info.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syverix.l1info.R;
import com.syverix.l1info.helpers.BitmapDownloader;
import com.syverix.l1info.helpers.MyWrapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IconicAdapter
 * <p/>
 * Smart Adapter to simultaneously display a list of elements.
 */

public class IconicAdapter extends BaseAdapter implements SectionIndexer {

    private static String TAG;

    /**
     * One downloader serves every row of this adapter.
     */
    private final BitmapDownloader bitmapDownloader = new BitmapDownloader();

    final Activity context;
    final ArrayList<? extends Map<String, ?>> data;
    /**
     * Layout resource inflated for each new row.
     */
    final int resource;
    /**
     * Row-map keys; from[4] is read on every bind, so at least five entries are needed, and
     * entries 2 and 3 may be null to skip those fields.
     */
    final String[] from;
    /**
     * View ids in role order: label, extra, source, check mark, picture; a shorter array leaves
     * the later holder fields null.
     */
    final int[] to;
    /**
     * Maps a section letter to the position where that section starts, as read by
     * getPositionForSection.
     */
    final HashMap<String, Integer> alphaIndexer = new HashMap<>();
    String[] sections;

    /**
     * Null means rows without a picture URL show no image.
     */
    private Drawable defaultPic = null;
    private int highlightedRow = -1;
    private boolean useTheme = false;
    /**
     * True gives alternating backgrounds and a top-right source; false gives a plain background, a
     * bottom source and an overlaid extra bar.
     */
    private boolean alternate = true;
    protected final SharedPreferences prefs;

    private final int[] colors = new int[]
            {R.drawable.list_bg, R.drawable.list_bg_alt};

    public IconicAdapter(final Activity context, final ArrayList<? extends Map<String, ?>> data, final int resource, final String[] from, final int[] to, final boolean alternate) {
        TAG = context.getString(R.string.app_name) + "/IconicAdapter";

        this.alternate = alternate;
        this.context = context;
        this.resource = resource;
        this.data = data;
        this.from = from;
        this.to = to;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        useTheme = prefs.getBoolean("useTheme", false);
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public IconicAdapter setDefaultPic(Drawable drawable) {
        this.defaultPic = drawable;
        return this;
    }

    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public Map<String, ?> getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        IconicViewHolder holder;

        if (convertView == null) {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);

                convertView = inflater.inflate(resource, parent, false);

                holder = new IconicViewHolder();

                if (convertView != null) {
                    // to[0] is required: the label is written without a null check further down.
                    holder.label = (TextView) convertView.findViewById(to[0]);

                    final int l = to.length;

                    if (l > 1) {
                        holder.extra = (TextView) convertView.findViewById(to[1]);

                        if (l > 2) {
                            holder.source = (TextView) convertView.findViewById(to[2]);

                            if (l > 3) {
                                holder.checkMark = (ImageView) convertView.findViewById(to[3]);

                                if (l > 4) {
                                    holder.picture = (ImageView) convertView.findViewById(to[4]);
                                }
                            }
                        }
                    }

                    // The holder is kept as the tag so recycled rows skip the lookups.
                    convertView.setTag(holder);
                }
            } catch (InflateException e) {
                // If inflation fails, an empty placeholder View stands in for this position.
                return new View(context);
            }
        } else {
            holder = (IconicViewHolder) convertView.getTag();
        }

        /**
         * Alternating rows
         */
        if (convertView != null) {
            // Unlike the alternating case, the highlight colours the whole row view.
            if (highlightedRow != -1 && highlightedRow == position) {
                if (useTheme && prefs.contains("custom_fg_bold_color"))
                    convertView.setBackgroundColor((prefs.getInt("custom_fg_bold_color", context.getResources().getColor(R.color.strong))));
                else
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.strong));
            } else if (alternate) {
                // Position 4 gives 4 % 2 = 0, so list_bg; position 5 gives list_bg_alt.
                int colorPos = position % colors.length;
                convertView.setBackgroundResource(colors[colorPos]);
            } else {
                // The plain background goes on item_content when the layout has it, and on the
                // whole row otherwise.
                RelativeLayout item_content = (RelativeLayout) convertView.findViewById(R.id.item_content);
                if (useTheme && prefs.contains("custom_bg_color")) {
                    if (item_content == null)
                        convertView.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                    else
                        item_content.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                } else {
                    if (item_content == null)
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.background));
                    else
                        item_content.setBackgroundColor(context.getResources().getColor(R.color.background));
                }
            }

            // Looked up on every bind; layouts without a btnMenu view get no listener.
            ImageView btnMenu = (ImageView) convertView.findViewById(R.id.btnMenu);
            if (btnMenu != null)
                btnMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        context.openContextMenu(v);
                    }
                });
        }

        /**
         * Removes HTML tags
         */
        Pattern p = Pattern.compile("<.*?>", Pattern.MULTILINE);

        /**
         * Label
         */
        Object o = getItem(position).get(from[0]);

        // A null value clears the label text. Tags are stripped before Html.fromHtml, so only
        // entities are decoded.
        if (o != null) {
            // Tags are removed first, so Html.fromHtml only decodes entities.
            Matcher m1 = p.matcher(o.toString());
            holder.label.setText(Html.fromHtml(m1.replaceAll("")));
        } else {
            holder.label.setText("");
        }

        // The label colour is set on every bind, so recycled rows never keep an earlier colour.
        if (useTheme && prefs.contains("custom_fg_color"))
            holder.label.setTextColor((prefs.getInt("custom_fg_color", context.getResources().getColor(R.color.foreground))));
        else
            holder.label.setTextColor(context.getResources().getColor(R.color.foreground));

        /**
         * Extra
         */
        if (holder.extra != null) {
            // Resets background, gravity, line limit and visibility, because the picture branches
            // below turn extra into an overlay bar on some rows, and a recycled view would keep
            // that look.
            holder.extra.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.extra.setGravity(Gravity.TOP | Gravity.START);
            holder.extra.setMaxLines(6);
            holder.extra.setVisibility(View.VISIBLE);

            // A saved theme colour wins over the white used for the highlighted row.
            if (useTheme && prefs.contains("custom_fg2_color"))
                holder.extra.setTextColor(prefs.getInt("custom_fg2_color", context.getResources().getColor(R.color.darkgrey)));
            else if (highlightedRow != -1 && highlightedRow == position) {
                holder.extra.setTextColor(context.getResources().getColor(R.color.white));
                holder.extra.setShadowLayer(0, 0, 0, R.color.black);
            } else
                holder.extra.setTextColor(context.getResources().getColor(R.color.darkgrey));

            // A null or empty value collapses the view.
            if (getItem(position).get(from[1]) != null && !getItem(position).get(from[1]).equals("")) {
                Matcher m2 = p.matcher(getItem(position).get(from[1]).toString());
                holder.extra.setText(Html.fromHtml(m2.replaceAll("")));
            } else {
                holder.extra.setText("");
                holder.extra.setVisibility(View.GONE);
            }
        }

        /**
         * Source
         */
        if (holder.source != null) {
            // The source view must sit inside a RelativeLayout for this cast.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.source.getLayoutParams();

            holder.source.setVisibility(View.INVISIBLE);
            holder.source.setText("");

            if (lp != null) {
                // Zero height collapses the source on rows without a value; when a value exists,
                // fresh params replace these.
                lp.height = 0;

                if (from[2] != null) {
                    Object source = getItem(position).get(from[2]);

                    if (source != null) {
                        // Alternating rows pin the source to the top right at its own width; other
                        // rows stretch it along the bottom.
                        if (alternate) {
                            lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        holder.source.setVisibility(View.VISIBLE);
                        // Tags are kept here, so Html.fromHtml renders them.
                        holder.source.setText(Html.fromHtml(source.toString()));
                    }
                }

                // Applied only when the view had params, so the rows without a value keep the zero
                // height.
                holder.source.setLayoutParams(lp);
            }
        }

        /**
         * Check
         */
        if (holder.checkMark != null) {
            holder.checkMark.setVisibility(View.GONE);

            // The value must be an Integer drawable resource id; a null key or value leaves the
            // mark hidden.
            if (from[3] != null && getItem(position).get(from[3]) != null) {
                holder.checkMark.setImageResource((Integer) getItem(position).get(from[3]));
                holder.checkMark.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Picture
         */
        URL picUrl = (URL) getItem(position).get(from[4]);

        // A non-null URL needs to[4], since holder.picture is used without a check.
        if (picUrl != null) {
            bitmapDownloader.download(context, picUrl, holder.picture);
            holder.picture.setVisibility(View.VISIBLE);

            /**
             * Shows the label bar only when the image is displayed
             */
            if (holder.extra != null && !alternate) {
                holder.extra.setBackgroundColor(context.getResources().getColor(R.color.bgtrans));
                holder.extra.setTextColor(context.getResources().getColor(R.color.white));
                holder.extra.setGravity(Gravity.BOTTOM | Gravity.START);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // API 17 and up removes the BELOW rule through MyWrapper; older versions clear it
                // by anchoring to id 0.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    lp = MyWrapper.removeRelativeLayoutParamsRule(lp, RelativeLayout.BELOW);
                else
                    lp.addRule(RelativeLayout.BELOW, 0);
                lp.addRule(RelativeLayout.ABOVE, R.id.Url);
                holder.extra.setMaxLines(3);
                holder.extra.setLayoutParams(lp);
            }
        } else if (defaultPic != null && !alternate) {
            holder.picture.setImageDrawable(defaultPic);
            holder.picture.setVisibility(View.VISIBLE);

            if (holder.extra != null) {
                holder.extra.setTextColor(context.getResources().getColor(R.color.white));
                holder.extra.setBackgroundColor(context.getResources().getColor(R.color.bgtrans));
                holder.extra.setGravity(Gravity.BOTTOM | Gravity.START);

                // Edits the view's current params instead of new ones; on the pre-17 path a null
                // value is skipped.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.extra.getLayoutParams();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    lp = MyWrapper.removeRelativeLayoutParamsRule(lp, RelativeLayout.BELOW);
                else
                if (lp != null)
                    lp.addRule(RelativeLayout.BELOW, 0);

                if (lp != null)
                    lp.addRule(RelativeLayout.ABOVE, R.id.Url);

                holder.extra.setMaxLines(3);
                holder.extra.setLayoutParams(lp);
            }
        } else {
            // Without a picture, a non-alternating row puts extra back below R.id.head, undoing
            // the overlay placement a recycled view may carry; such layouts need to[1], because
            // extra is not null-checked here.
            holder.picture.setVisibility(View.GONE);

            if (!alternate) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.head);
                holder.extra.setLayoutParams(lp);
            }
        }

        return convertView;
    }

    public int getPositionForSection(int section) {
        // Takes the letter at that section index and returns the start position stored for it in
        // alphaIndexer.
        String letter = sections[section];

        return alphaIndexer.get(letter);
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    public Object[] getSections() {
        return sections;
    }

    static class IconicViewHolder {
        TextView label, extra, source;
        ImageView picture, checkMark;
    }

    /**
     * Only stores the position; visible rows change once they are bound again.
     */
    public void setHighlightedRow(final int row) {
        this.highlightedRow = row;
    }

}
