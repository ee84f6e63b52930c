/*
 * Builds a scrollable reference screen entirely in code, with a back button, a search field and a
 * list of category headings followed by entry cards taken from ReferenceData.CATEGORIES. Each edit
 * of the search field calls render, which clears the container and rebuilds only the entries whose
 * code, title or text contain the query, ignoring case. The header widgets are created once in
 * onCreate, and only the container's children change afterwards. Coloured badges and buttons share
 * the helpers cardBg, buttonBg and dp.
 */
package ru.renvavan.console;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ReferenceActivity extends Activity {
    /**
     * Fixed palette reused by headings, badges and cards.
     */
    private static final int BG = Color.parseColor("#F4F6F8");
    private static final int TEXT = Color.parseColor("#263238");
    private static final int MUTED = Color.parseColor("#607D8B");
    private static final int BLUE = Color.parseColor("#1565C0");
    private static final int GREEN = Color.parseColor("#2E7D32");
    private static final int AMBER = Color.parseColor("#EF6C00");
    private static final int SLATE = Color.parseColor("#546E7A");
    private static final int BORDER = Color.parseColor("#E1E7EC");

    private EditText search;
    /**
     * Holds only the generated headings, cards and the empty message, all of which render throws
     * away on every call.
     */
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(24));
        // Content fills the width and grows in height inside the scroll view.
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);

        Button back = new Button(this);
        back.setText("← Назад в пульт");
        back.setTextColor(Color.WHITE);
        back.setTextSize(15);
        back.setTypeface(null, Typeface.BOLD);
        back.setAllCaps(false);
        back.setBackground(buttonBg(SLATE, 10));
        back.setMinHeight(dp(48));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.setMargins(dp(2), dp(2), dp(2), dp(8));
        back.setLayoutParams(blp);
        // Finishing the activity returns to the screen that started it.
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView title = new TextView(this);
        title.setText("Памятка токаря");
        title.setTextSize(22);
        title.setTextColor(TEXT);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(4), dp(2), dp(4), dp(4));
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("G-коды, M-коды, циклы и правила безопасной работы");
        hint.setTextSize(13);
        hint.setTextColor(MUTED);
        hint.setPadding(dp(4), 0, dp(4), dp(10));
        root.addView(hint);

        search = new EditText(this);
        search.setHint("Поиск: G71, подача, резьба, инструмент…");
        search.setTextSize(15);
        search.setTextColor(TEXT);
        search.setHintTextColor(Color.parseColor("#9E9E9E"));
        search.setBackground(cardBg(Color.WHITE, 10));
        search.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.setMargins(dp(2), dp(4), dp(2), dp(8));
        search.setLayoutParams(slp);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every change rebuilds the whole list, and a null Editable is treated as an empty
            // query.
            @Override public void afterTextChanged(Editable s) { render(s == null ? "" : s.toString()); }
        });
        root.addView(search);

        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Must run after container exists. An empty query shows every entry.
        render("");
    }

    private void render(String queryRaw) {
        container.removeAllViews();
        // Trimming and lowercasing with Locale.ROOT make "  G71 " match the code "G71" regardless
        // of the device locale.
        String query = queryRaw.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (ReferenceData.Category category : ReferenceData.CATEGORIES) {
            List<ReferenceData.Entry> entries = new ArrayList<>();
            for (ReferenceData.Entry e : category.entries) {
                if (query.isEmpty() || matches(e, query)) entries.add(e);
            }
            // Categories with no matching entries are left out, heading included.
            if (entries.isEmpty()) continue;
            shown += entries.size();
            TextView section = new TextView(this);
            section.setText(category.name);
            section.setTextSize(13);
            section.setTextColor(Color.WHITE);
            section.setTypeface(null, Typeface.BOLD);
            section.setBackground(buttonBg(BLUE, 10));
            section.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(dp(2), dp(10), dp(2), dp(6));
            section.setLayoutParams(lp);
            container.addView(section);
            for (ReferenceData.Entry e : entries) container.addView(entryView(e));
        }
        // Counts entries rather than headings, so the message appears only when no category
        // matched.
        if (shown == 0) {
            TextView empty = new TextView(this);
            empty.setText("Ничего не найдено. Попробуйте другое слово или код.");
            empty.setTextSize(15);
            empty.setTextColor(MUTED);
            empty.setPadding(dp(12), dp(24), dp(12), dp(24));
            container.addView(empty);
        }
    }

    /**
     * Plain substring search over the three fields. A null field acts as an empty string, and q
     * must already be lowercased by the caller.
     */
    private boolean matches(ReferenceData.Entry e, String q) {
        return safe(e.code).toLowerCase(Locale.ROOT).contains(q)
                || safe(e.title).toLowerCase(Locale.ROOT).contains(q)
                || safe(e.text).toLowerCase(Locale.ROOT).contains(q);
    }

    private LinearLayout entryView(ReferenceData.Entry e) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg(Color.WHITE, 12));
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.setMargins(dp(2), dp(5), dp(2), dp(5));
        card.setLayoutParams(clp);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView code = new TextView(this);
        code.setText(e.code);
        code.setTextColor(Color.WHITE);
        code.setTextSize(14);
        code.setTypeface(null, Typeface.BOLD);
        // The badge colour follows the first letter or symbol of the code, see codeColor.
        code.setBackground(buttonBg(codeColor(e.code), 8));
        code.setPadding(dp(10), dp(8), dp(10), dp(8));
        code.setMinimumWidth(dp(64));
        code.setGravity(Gravity.CENTER);
        head.addView(code, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(e.title);
        title.setTextColor(TEXT);
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(10), 0, dp(4), 0);
        // Zero width with weight 1 makes the title take the width left beside the badge and wrap
        // there.
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(head);

        TextView body = new TextView(this);
        body.setText(e.text);
        body.setTextColor(MUTED);
        body.setTextSize(13);
        body.setPadding(dp(2), dp(8), dp(2), dp(2));
        card.addView(body);
        return card;
    }

    /**
     * Checks run in order: "G71" gives blue, "M03" green, "✓" green, "!" amber, and anything else,
     * for example "T", gives slate.
     */
    private int codeColor(String code) {
        if (code.startsWith("G")) return BLUE;
        if (code.startsWith("M")) return GREEN;
        if (code.equals("✓")) return GREEN;
        if (code.equals("!")) return AMBER;
        return SLATE;
    }

    /**
     * Unlike buttonBg, this shape has a 1 dp border and no pressed state.
     */
    private Drawable cardBg(int color, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(dp(radius));
        g.setStroke(dp(1), BORDER);
        return g;
    }

    private Drawable buttonBg(int color, int radius) {
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty set matches
        // everything, so the pressed shape must be added first.
        sld.addState(new int[]{android.R.attr.state_pressed}, shape(darken(color), radius));
        sld.addState(new int[]{}, shape(color, radius));
        return sld;
    }

    private Drawable shape(int color, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(dp(radius));
        return g;
    }

    private int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness drops, by 18%; for example a value of 0.75 becomes 0.615, while hue and
        // saturation stay unchanged.
        hsv[2] *= 0.82f;
        return Color.HSVToColor(hsv);
    }

    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Converts dp to whole pixels with the screen density; at density 2.0, dp(12) gives 24.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
