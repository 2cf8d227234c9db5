/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): a settings
   row with key, title and summary read from the XML attributes, shown by PreferenceFragmentCompat
   as a plain row view bound through onBindViewHolder. */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    /** Raw android:defaultValue ("true", "30", ...), null when absent. */
    final String defaultValue;
    /** Holder of the row currently shown, null while no row exists. */
    private PreferenceViewHolder holder;

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        key = attr(attrs, "key");
        title = attr(attrs, "title");
        summary = attr(attrs, "summary");
        defaultValue = attr(attrs, "defaultValue");
    }

    /** An android: attribute as text, resolving @string/@bool/@integer references. */
    String attr(AttributeSet attrs, String name) {
        if (attrs == null) return null;
        int res = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        // Only android: attributes are read here, whereas the library also accepts the app:
        // namespace.
        if (res == 0) return attrs.getAttributeValue(ANDROID_NS, name);
        TypedValue value = new TypedValue();
        context.getResources().getValue(res, value, true);
        CharSequence text = value.coerceToString();
        return text == null ? null : text.toString();
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    CharSequence title() {
        return title;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        rebind();
    }

    public SharedPreferences getSharedPreferences() {
        // Always the default file here, even when unattached, whereas the library gives null until
        // a PreferenceManager is attached.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Fills the row; subclasses call super and then restyle the views. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) titleView.setText(title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        }
    }

    /** Called when the row is clicked. */
    protected void onClick() {
    }

    /** Writes android:defaultValue when the key has no stored value yet (done after inflation). */
    void persistDefault() {
    }

    /** Adds a widget (e.g. a CheckBox) at the end of the row. */
    void addWidget(LinearLayout row) {
    }

    void rebind() {
        if (holder != null) onBindViewHolder(holder);
    }

    /** Builds this preference's row (title and summary, plus the widget) and binds it. */
    View buildRow(Context ctx) {
        float dp = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (56 * dp));
        row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        TypedValue bg = new TypedValue();
        if (ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, bg, true) && bg.resourceId != 0) {
            row.setBackgroundResource(bg.resourceId);
        }
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(ctx);
        titleView.setId(android.R.id.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView summaryView = new TextView(ctx);
        summaryView.setId(android.R.id.summary);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        summaryView.setMaxLines(4);
        texts.addView(titleView);
        texts.addView(summaryView);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addWidget(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        holder = new PreferenceViewHolder(row);
        onBindViewHolder(holder);
        return row;
    }

    /** Forgets the row (its view is gone). */
    void unbind() {
        holder = null;
    }
}
