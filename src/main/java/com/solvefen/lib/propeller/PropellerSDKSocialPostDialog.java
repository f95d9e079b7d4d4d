/*
 * Shows a dialog offering the apps that can send a message, as a two-column grid of icons and
 * labels sorted by label. The list is built once in the constructor from three package queries:
 * every email app, every SMS app, and plain-text senders whose package matches TARGET_APP_DATA.
 * The email and SMS package sets filled during those queries later decide which kind of intent a
 * tap builds. The chosen app is then started directly with the subject, message text and link, and
 * the dialog closes.
 */
package com.solvefen.lib.propeller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class PropellerSDKSocialPostDialog extends Dialog {
    private static final String MIME_TYPE_SMS = "vnd.android-dir/mms-sms";
    /**
     * SMS is offered through a view intent on this MIME type, while email and plain-text targets
     * use send intents.
     */
    private static final String INTENT_ACTION_SMS = Intent.ACTION_VIEW;
    private static final String INTENT_EXTRA_SMS_TEXT = "sms_body";
    private static final String MIME_TYPE_EMAIL = "message/rfc822";
    private static final String INTENT_ACTION_EMAIL = Intent.ACTION_SEND;
    private static final String MIME_TYPE_TARGET = "text/plain";
    private static final String INTENT_ACTION_TARGET = Intent.ACTION_SEND;
    private static final int NUM_COLUMNS = 2;
    private static final float COLUMN_WIDTH_DIPS = 100f;
    private static final float ICON_SIZE_DIPS = 50f;
    private static final float PADDING = 10f;
    /**
     * Each entry gives a package regex, which message to post (null posts no message text),
     * whether to append the link and whether to attach the app icon. getTargetIntent takes the
     * first entry whose regex matches, so order matters when patterns overlap.
     */
    private static final AppData[] TARGET_APP_DATA = new AppData[] {
            new AppData("^com\\.google\\.android\\.apps\\.plus$",
                    TextType.SHORT, true, false),
            new AppData("^com\\.twitter\\.android$",
                    TextType.SHORT, true, false),
            new AppData("^com\\.facebook\\..+$",
                    null, true, false)
    };
    /**
     * Static fields initialize in textual order, so TARGET_APP_DATA must stay declared above this
     * line or getTargetPackageNamePattern would read it as null.
     */
    private static final Pattern mTargetPackageNamePattern = getTargetPackageNamePattern();
    
    public PropellerSDKSocialPostDialog(
            Context context,
            PropellerSDKSocialAction action,
            String subject,
            String longMessage,
            String shortMessage,
            String linkUrl) {
        super(context);
        StringBuilder title = new StringBuilder(action.value());
        // Capitalizes the action's value for the title, so SHARE gives "Share via".
        title.setCharAt(0, Character.toUpperCase(title.charAt(0)));
        title.append(" via");
        mSubject = subject;
        mLongMessage = longMessage;
        mShortMessage = shortMessage;
        mLinkUrl = linkUrl;
        // The sets are created before setContentView because building the content runs loadAppMap,
        // which adds to them.
        mSMSAppPackageNames = new HashSet<>();
        mEmailAppPackageNames = new HashSet<>();
        setTitle(title.toString());
        setContentView(getContentView(context));
    }
    
// Private implementation.
    
    private String mSubject;
    private String mLongMessage;
    private String mShortMessage;
    private String mLinkUrl;
    private Set<String> mSMSAppPackageNames;
    private Set<String> mEmailAppPackageNames;
    
    private enum TextType {
        LONG,
        SHORT
    }
    
    private static class AppData {
        public final String packageNameRegex;
        public final TextType postTextType;
        public final boolean mPostLinkUrl;
        public final boolean postImage;
        
        public AppData(String packageNameRegex, TextType postTextType, boolean postLinkUrl, boolean postImage) {
            this.packageNameRegex = packageNameRegex;
            this.postTextType = postTextType;
            mPostLinkUrl = postLinkUrl;
            this.postImage = postImage;
        }
    }
    
    /**
     * Wraps each entry's regex in its own group and joins the groups with '|', so one matches()
     * call in loadAppMap tests a package against every entry at once.
     */
    private static Pattern getTargetPackageNamePattern() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (AppData appData : TARGET_APP_DATA) {
            if (first) {
                first = false;
            } else {
                sb.append('|');
            }
            sb.append("(:?");
            sb.append(appData.packageNameRegex);
            sb.append(")");
        }
        return Pattern.compile(sb.toString());
    }
    
    private View getContentView(Context context) {
        // Resolves the app list first, then gives one adapter to both the grid and the click
        // listener, so a click position indexes the same list the grid shows.
        List<ResolveInfo> contentItems = getContentItems(context);
        ContentAdapter adapter = new ContentAdapter(context, contentItems);
        OnItemClickListener listener = new ContentItemClickListener(context, adapter);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        GridView gridView = new GridView(context);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // With STRETCH_COLUMN_WIDTH the two columns widen past this width to fill the grid.
        gridView.setColumnWidth(Math.round(PropellerSDKUtil.dipsToPx(dm, COLUMN_WIDTH_DIPS)));
        gridView.setVerticalSpacing(0);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);
        int padding = Math.round(PropellerSDKUtil.dipsToPx(dm, PADDING));
        gridView.setPadding(padding, padding, padding, padding);
        return gridView;
    }
    
    /**
     * The order of the three queries matters because an app found by an earlier query is skipped
     * by later ones. A mail app that also accepts text/plain is listed once and, being in the
     * email set, gets an email intent when tapped. Email is queried before SMS for the same
     * reason.
     */
    private List<ResolveInfo> getContentItems(Context context) {
        Map<String, ResolveInfo> appMap = new HashMap<>();
        
        // Get labels for package names and sort into map of resolve information.
        HashMap<String, String> packageNameLabelMap = new HashMap<>();
        loadAppMap(context,
                appMap,
                INTENT_ACTION_EMAIL,
                MIME_TYPE_EMAIL,
                packageNameLabelMap,
                mEmailAppPackageNames);
        loadAppMap(context,
                appMap,
                INTENT_ACTION_SMS,
                MIME_TYPE_SMS,
                packageNameLabelMap,
                mSMSAppPackageNames);
        loadAppMap(context,
                appMap,
                INTENT_ACTION_TARGET,
                MIME_TYPE_TARGET,
                packageNameLabelMap,
                null);
        
        // Sort list alphabetically.
        ArrayList<ResolveInfo> ret = new ArrayList<>(appMap.values());
        // Every item in appMap got its label in the same step, so the comparator never looks up a
        // missing label.
        Collections.sort(ret, new ContentItemComparator(packageNameLabelMap));
        return ret;
    }
    
    private void loadAppMap(
            Context context,
            Map<String, ResolveInfo> appMap,
            String intentAction,
            String intentType,
            Map<String, String> packageNameLabelMap,
            Set<String> appPackageNames) {
        PackageManager pm = context.getPackageManager();
        
        // Determine the apps that accept the given intent.
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.setType(intentType);
        // Flags 0 lists every activity matching the action and type, not only those in the default
        // category.
        List<ResolveInfo> appActivities = pm.queryIntentActivities(intent, 0);
        
        // Add apps that meet criteria.
        for (ResolveInfo resolveInfo : appActivities) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;
            
            // Don't include apps already added (may have already been added by a previous intent).
            if (appMap.containsKey(packageName)) {
                // This also drops a second activity from the same package within one query, so
                // only the first one returned is ever started.
                continue;
            }
            
            // Get label if the package names are collected, or otherwise if it matches the target criteria.
            String label = null;
            // For the plain-text query only packages matching the target pattern get a label; the
            // rest keep a null label and are dropped below.
            if (appPackageNames == null) {
                if (mTargetPackageNamePattern.matcher(packageName).matches()) {
                    label = activityInfo.loadLabel(pm).toString();
                }
            } else {
                label = activityInfo.loadLabel(pm).toString();
                // Email and SMS apps are all kept, and each package is recorded so that a tap
                // later builds the matching intent.
                appPackageNames.add(packageName);
            }
            
            // If we got a label, add resolve information to map, otherwise discard.
            if (label != null) {
                // The package name keys both maps, which is how the comparator finds each item's
                // label.
                appMap.put(packageName, resolveInfo);
                packageNameLabelMap.put(packageName, label);
            }
        }
    }
    
    private class ContentItemComparator implements Comparator<ResolveInfo> {
        private Map<String, String> mPackageNameLabelMap;
        
        public ContentItemComparator(Map<String, String> packageNameLabelMap) {
            mPackageNameLabelMap = packageNameLabelMap;
        }
        
        @Override
        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
            ActivityInfo lInfo = lhs.activityInfo;
            ActivityInfo rInfo = rhs.activityInfo;
            String lPackageName = lInfo.packageName;
            String rPackageName = rInfo.packageName;
            // Compares labels ignoring case, so "gmail" sorts before "Messages".
            return mPackageNameLabelMap.get(lPackageName).compareToIgnoreCase(mPackageNameLabelMap.get(rPackageName));
        }
    }
    
    private class ContentItemClickListener implements OnItemClickListener {
        private Context mContext;
        private Adapter mAdapter;
        
        public ContentItemClickListener(Context context, Adapter adapter) {
            mContext = context;
            mAdapter = adapter;
        }
        
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // Email is checked before SMS, so a package in both sets gets an email intent. The
            // dialog closes even when no intent was built.
            ResolveInfo resolveInfo = (ResolveInfo)mAdapter.getItem(position);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;
            Intent intent = null;
            if (mEmailAppPackageNames.contains(packageName)) {
                intent = getEmailIntent(activityInfo);
            } else if (mSMSAppPackageNames.contains(packageName)) {
                intent = getSMSIntent(activityInfo);
            } else {
                intent = getTargetIntent(activityInfo);
            }
            if (intent != null) {
                mContext.startActivity(intent);
            }
            dismiss();
        }
        
        private Intent getSMSIntent(ActivityInfo activityInfo) {
            // Posts the short message, a space and the link, then copies that text into the
            // sms_body extra as well.
            Intent intent = buildIntent(activityInfo, INTENT_ACTION_SMS, MIME_TYPE_SMS, new AppData(null, TextType.SHORT, true, false));
            intent.putExtra(INTENT_EXTRA_SMS_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
            return intent;
        }
        
        private Intent getEmailIntent(ActivityInfo activityInfo) {
            // Posts the long message, a blank line and the link, plus the app icon. Newlines
            // become <br> for the HTML text, and the empty recipient array leaves the address
            // field blank.
            Intent intent = buildIntent(activityInfo, INTENT_ACTION_EMAIL, MIME_TYPE_EMAIL, new AppData(null, TextType.LONG, true, true));
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            text = text.replace("\n", "<br>");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
            return intent;
        }
        
        private Intent getTargetIntent(ActivityInfo activityInfo) {
            // Returns null when no entry's regex matches the package, and onItemClick then starts
            // nothing.
            Intent ret = null;
            String packageName = activityInfo.packageName;
            for (AppData appData : TARGET_APP_DATA) {
                if (Pattern.matches(appData.packageNameRegex, packageName)) {
                    ret = buildIntent(activityInfo, INTENT_ACTION_TARGET, MIME_TYPE_TARGET, appData);
                    break;
                }
            }
            return ret;
        }
        
        private Intent buildIntent(ActivityInfo activityInfo,
                String action,
                String mimeType,
                AppData appData) {
            StringBuilder postBldr = new StringBuilder();
            if (appData.postTextType != null) {
                switch (appData.postTextType) {
                    case LONG:
                        postBldr.append(mLongMessage);
                        break;
                    case SHORT:
                        postBldr.append(mShortMessage);
                        break;
                }
            }
            if (appData.mPostLinkUrl) {
                if (appData.postTextType != null) {
                    switch (appData.postTextType) {
                        case LONG:
                            postBldr.append("\n\n");
                            break;
                        case SHORT:
                            postBldr.append(' ');
                            break;
                    }
                }
                postBldr.append(mLinkUrl);
            }
            // An empty builder yields a null EXTRA_TEXT rather than an empty string.
            String text = (postBldr.length() > 0 ? postBldr.toString() : null);
            
            // The icon is attached only when postImage is set, referenced as an android.resource
            // URI made of this app's package and the icon's resource id; otherwise EXTRA_STREAM is
            // null.
            Uri image = (appData.postImage ? Uri.parse(new StringBuffer().append("android.resource://").append(mContext.getPackageName()).append('/').append(PropellerSDKUtil.getApplicationIconResId(mContext)).toString()) : null);
            
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setType(mimeType);
            // Targeting the exact activity found by the query starts it directly, without a
            // chooser.
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, image);
            
            return intent;
        }
    }
    
    private class ContentAdapter extends BaseAdapter {
        private Context mContext;
        private List<ResolveInfo> mItems;
        private int mIconSize;
        private int mPadding;
        
        /**
         * Converts the icon size and padding once here rather than on every getView call.
         */
        public ContentAdapter(Context context, List<ResolveInfo> items) {
            mContext = context;
            mItems = items;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            mIconSize = Math.round(PropellerSDKUtil.dipsToPx(dm, ICON_SIZE_DIPS));
            mPadding = Math.round(PropellerSDKUtil.dipsToPx(dm, PADDING));
        }
        
        @Override
        public int getCount() {
            // Positions map one-to-one onto the sorted list, and getItemId simply returns the
            // position.
            return mItems.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the grid passes one back. A new cell stores its ViewHolder
            // as the tag, and both paths read the holder from the tag, so only the icon and label
            // change per position.
            View ret = convertView;
            ViewHolder viewHolder = null;
            if (convertView == null) {
                ImageView icon = new ImageView(mContext);
                icon.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));
                icon.setScaleType(ScaleType.CENTER_INSIDE);
                TextView label = new TextView(mContext);
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout contentLayout = new LinearLayout(mContext);
                contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                contentLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
                contentLayout.addView(icon);
                contentLayout.addView(label);
                viewHolder = new ViewHolder();
                viewHolder.icon = icon;
                viewHolder.label = label;
                contentLayout.setTag(viewHolder);
                ret = contentLayout;
            }
            
            ResolveInfo resolveInfo = (ResolveInfo)getItem(position);
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            PackageManager packageManager = mContext.getPackageManager();
            viewHolder = (ViewHolder)ret.getTag();
            // Shows the application's icon and label, not those of the particular activity.
            viewHolder.icon.setImageDrawable(applicationInfo.loadIcon(packageManager));
            viewHolder.label.setText(applicationInfo.loadLabel(packageManager));
            return ret;
        }
        
        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }
    }
}
