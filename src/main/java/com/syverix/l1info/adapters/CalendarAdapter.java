/*
 * Binds each map in a caller-supplied list to a calendar row showing a date, a teams line, a score
 * and an alarm icon, reusing inflated rows through a view holder stored as the view's tag. The
 * constructor reads the own club's name from the database and the theme flag from default
 * preferences once, and getView consults both on every bind. setHighlightedRow marks one position,
 * which gets the strong background. On API 17 and up, rows before that position also get a dot
 * coloured by the result seen from the own club's side. Row maps are read by the keys mDate, vs,
 * scoreString, hasAlarm, gh, gv and home.
 */
package com.syverix.l1info.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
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
import android.widget.TextView;

import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DataBase;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CalendarAdapter
 * <p/>
 * Smart Adapter used to display all the calendar fields
 */

public class CalendarAdapter extends BaseAdapter {

    private static String TAG;

    /**
     * Supplies the inflater, resources and drawables, and opens the row menu's context menu.
     */
    final Activity context;
    /**
     * Held by reference, so the caller's later edits to the list appear the next time rows are
     * bound.
     */
    final ArrayList<? extends Map<String, ?>> data;

    /**
     * -1 means no row is highlighted; any other value is compared with positions in getView.
     */
    private int highlightedRow = -1;
    private boolean useTheme = false;
    /**
     * The flag is read once here, but the custom colour values are read again on every bind.
     */
    protected final SharedPreferences prefs;
    /**
     * Compared with each row's "home" value to decide whether the own club played at home.
     */
    private String myClubName;

    /**
     * Row backgrounds picked by position parity: position 3 gives 3 % 2 = 1, so list_bg_alt.
     */
    private final int[] colors = new int[]
            {R.drawable.list_bg, R.drawable.list_bg_alt};

    public CalendarAdapter(final Activity context, final ArrayList<? extends Map<String, ?>> data) {
        TAG = context.getString(R.string.app_name) + "/" + CalendarAdapter.class.getName();

        this.context = context;
        this.data = data;

        DataBase DB = new DataBase(context);
        // The myClub string resource must parse as an int, and the returned club must have a
        // "name" entry; the name is fetched only once per adapter.
        myClubName = (String) DB.getClub(Integer.parseInt(context.getString(R.string.myClub))).get("name");
        // The database is only needed for this single lookup, so it is closed straight away.
        DB.close();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        useTheme = prefs.getBoolean("useTheme", false);
    }

    public int getCount() {
        // A null list is treated as empty instead of failing.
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
                // attachToRoot is false because the list attaches rows itself, while the parent
                // still supplies layout params.
                convertView = inflater.inflate(R.layout.list_item_calendar, parent, false);

                holder = new IconicViewHolder();
                if (convertView != null) {
                    holder.dateTextView = (TextView) convertView.findViewById(R.id.Date);
                    holder.vsTextView = (TextView) convertView.findViewById(R.id.VS);
                    holder.scoreTextView = (TextView) convertView.findViewById(R.id.Score);
                    holder.alarmImageView = (ImageView) convertView.findViewById(R.id.alarm);
                    holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.item_content);
                    holder.btnMenuImageView = (ImageView) convertView.findViewById(R.id.btnMenu);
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
        if (holder.contentLayout != null) {
            // Every branch sets a background, because a recycled view may still carry the
            // highlight of another position.
            if (highlightedRow != -1 && highlightedRow == position) {
                // A custom colour is used only when theming is on and the key has been saved;
                // otherwise the strong colour resource applies.
                if (useTheme && prefs.contains("custom_fg_bold_color"))
                    holder.contentLayout.setBackgroundColor((prefs.getInt("custom_fg_bold_color", context.getResources().getColor(R.color.strong))));
                else
                    holder.contentLayout.setBackgroundResource(R.color.strong);
            } else {
                int colorPos = position % colors.length;
                holder.contentLayout.setBackgroundResource(colors[colorPos]);
            }

            // The listener is set on each bind and passes the button itself to openContextMenu.
            if (holder.btnMenuImageView != null)
                holder.btnMenuImageView.setOnClickListener(new View.OnClickListener() {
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
         * Date
         */
        if (holder.dateTextView != null) {
            // Tags are stripped before Html.fromHtml, so only entities are decoded; "<b>2 &amp;
            // 1</b>" shows as "2 & 1". The dot does not match newlines, so a tag that spans lines
            // is left in.
            Object o = getItem(position).get("mDate");

            // The date text is replaced only when mDate is present.
            if (o != null) {
                Matcher m1 = p.matcher(o.toString());
                holder.dateTextView.setText(Html.fromHtml(m1.replaceAll("")));
            }

            if (useTheme && prefs.contains("custom_fg_color"))
                holder.dateTextView.setTextColor((prefs.getInt("custom_fg_color", context.getResources().getColor(R.color.foreground))));
            else
                holder.dateTextView.setTextColor(context.getResources().getColor(R.color.foreground));

            // Relative compound drawables need API 17, so older devices get no dot at all.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only positions before the highlighted one get a dot; with no highlight (-1) no
                // position qualifies.
                if (highlightedRow > position) {
                    // These rows must hold "gh" and "gv" as integer strings, since they are parsed
                    // without a check.
                    int gh = Integer.parseInt((String) getItem(position).get("gh"));
                    int gv = Integer.parseInt((String) getItem(position).get("gv"));
                    String home = (String) getItem(position).get("home");
                    boolean isHome = false;
                    // A missing "home" value counts as an away match.
                    if (home != null && home.equals(myClubName))
                        isHome = true;

                    Drawable dot;
                    // Context.getDrawable(int) exists only from API 21; older devices load through
                    // Resources.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        dot = context.getDrawable(R.drawable.dot);
                    else
                        dot = context.getResources().getDrawable(R.drawable.dot);
                    assert dot != null;
                    dot.mutate(); // a filter on the shared bitmap state would recolour every row's dot

                    // Green means the own club won: as home side with gh 2, gv 1, or as away side
                    // with gh 0, gv 1. Equal scores match neither branch, so the dot keeps its own
                    // colour.
                    if ((gh > gv && isHome) || (gh < gv && !isHome))
                        dot.setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    else if ((gh > gv && !isHome) || (gh < gv && isHome))
                        dot.setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);

                    holder.dateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
                } else {
                    // Clears any dot a recycled row still shows from an earlier position.
                    holder.dateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
            }

        }

        /**
         * Teams
         */
        if (holder.vsTextView != null) {
            holder.vsTextView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.vsTextView.setGravity(Gravity.TOP | Gravity.START);
            holder.vsTextView.setMaxLines(6);
            holder.vsTextView.setVisibility(View.VISIBLE);

            // A saved theme colour wins over the white used for the highlighted row.
            if (useTheme && prefs.contains("custom_fg2_color"))
                holder.vsTextView.setTextColor(prefs.getInt("custom_fg2_color", context.getResources().getColor(R.color.darkgrey)));
            else if (highlightedRow != -1 && highlightedRow == position) {
                holder.vsTextView.setTextColor(context.getResources().getColor(R.color.white));
                holder.vsTextView.setShadowLayer(0, 0, 0, R.color.black);
            } else
                holder.vsTextView.setTextColor(context.getResources().getColor(R.color.darkgrey));

            // A null or empty "vs" collapses the view, so it takes no space.
            if (getItem(position).get("vs") != null && !getItem(position).get("vs").equals("")) {
                Matcher m2 = p.matcher(getItem(position).get("vs").toString());
                holder.vsTextView.setText(Html.fromHtml(m2.replaceAll("")));
            } else {
                holder.vsTextView.setText("");
                holder.vsTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Score
         */
        if (holder.scoreTextView != null) {
            // Starts invisible so the space stays reserved. Unlike the other fields, the score is
            // passed to Html.fromHtml with its tags kept.
            holder.scoreTextView.setVisibility(View.INVISIBLE);
            holder.scoreTextView.setText("");

            Object score = getItem(position).get("scoreString");
            if (score != null) {
                holder.scoreTextView.setVisibility(View.VISIBLE);
                holder.scoreTextView.setText(Html.fromHtml(score.toString()));
            }
        }

        /**
         * Alarm
         */
        if (holder.alarmImageView != null) {
            holder.alarmImageView.setVisibility(View.GONE);

            if (getItem(position).get("hasAlarm") != null) {
                // "hasAlarm" must hold an Integer drawable resource id.
                holder.alarmImageView.setImageResource((Integer) getItem(position).get("hasAlarm"));
                holder.alarmImageView.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    static class IconicViewHolder {
        /**
         * A field stays null when the layout lacks its id, and getView then skips that part.
         */
        TextView dateTextView, vsTextView, scoreTextView;
        ImageView alarmImageView;
        RelativeLayout contentLayout;
        ImageView btnMenuImageView;
    }

    /**
     * Only stores the position; rows already on screen keep their look until they are bound again.
     */
    public void setHighlightedRow(final int row) {
        this.highlightedRow = row;
    }

}
