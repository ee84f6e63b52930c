/*
 * Runs a single-screen remote console for a lathe. buildUi builds every card and button in code,
 * and the handlers turn taps into JSON requests. request sends them over HTTP to a bridge at the
 * saved address, or demoRequest answers them locally through a DemoEngine when demo mode is on.
 * All network work is queued on one background executor, and results come back through
 * runOnUiThread, so requests run one at a time in the order submitted. A scheduled executor either
 * polls /api/status every second or, in demo mode, ticks the engine every 250 ms. Both paths feed
 * applyStatus, which redraws the status card, rebuilds the jog rows when the axis set changes and
 * enables or disables the tracked buttons.
 */
package ru.renvavan.console;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Every view is created in code and kept in fields, so handlers and status updates reach widgets
 * directly, with no layout resources or view lookups.
 */
public class MainActivity extends Activity {
    /**
     * Keys in the cnc_console preferences file. connect writes the last host and token, and
     * PREF_MY_PROGRAMS holds one JSON object that maps program file names to their G-code text.
     */
    private static final String PREF_HOST = "host";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_MY_PROGRAMS = "my_programs";

    /**
     * Palette shared by cards, buttons and status text; buttonBg derives the pressed shade of each
     * colour from these values.
     */
    private static final int BG = Color.parseColor("#F4F6F8");
    private static final int TEXT = Color.parseColor("#263238");
    private static final int MUTED = Color.parseColor("#607D8B");
    private static final int BLUE = Color.parseColor("#1565C0");
    private static final int GREEN = Color.parseColor("#2E7D32");
    private static final int RED = Color.parseColor("#C62828");
    private static final int AMBER = Color.parseColor("#EF6C00");
    private static final int SLATE = Color.parseColor("#546E7A");
    private static final int BORDER = Color.parseColor("#E1E7EC");
    private static final int CARD = Color.WHITE;

    /**
     * One worker thread runs every request, so a command, a status poll and a program upload never
     * overlap and finish in the order they were queued.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Set while a status request is queued or running. refreshStatus skips new polls until it
     * clears, so slow replies (up to 1.5 s connect plus 1.5 s read) cannot stack status requests
     * in the queue ahead of commands.
     */
    private final AtomicBoolean statusBusy = new AtomicBoolean(false);
    private SharedPreferences prefs;
    /**
     * One scheduled thread shared by the one-second status poll and the 250 ms demo ticker; it is
     * created on first use and created again if it has been shut down.
     */
    private ScheduledExecutorService poller;
    private ScheduledFuture<?> pollFuture;
    private ScheduledFuture<?> demoFuture;

    private String baseUrl = "";
    private String token = "";
    /**
     * Volatile because the poller and network threads read these flags while the UI thread writes
     * them. connected gates every outgoing request, and estop gates the operational buttons.
     */
    private volatile boolean connected = false;
    private volatile boolean estop = false;
    private volatile boolean demoMode = false;

    /**
     * Set only while demoMode is true; request answers from it instead of HTTP whenever both are
     * set.
     */
    private DemoEngine demo;
    private EditText edHost, edToken, edRpm, edProgName, edGcode, edMdi;
    private Spinner spPrograms;
    private ArrayAdapter<String> programAdapter;
    private TextView tvConn, tvState, tvMode, tvAxes, tvSpindle, tvProgram, tvError, tvMessage;
    private TextView tvDemoCommand, tvDemoLog, tvCheckResult, tvSelfTest;
    private LinearLayout llJog, demoCard;
    private PathView pathView;
    private ProgressBar demoProgress;
    private Button btnDemo;
    /**
     * Jog increment in millimetres, sent with every jog request. It starts at 0.1 to match the X10
     * button that buildUi highlights at the end.
     */
    private double step = 0.1;

    /**
     * Filled by button(). Operational buttons are enabled only when connected and not in emergency
     * stop; recovery buttons are enabled whenever connected, so the reset button stays usable
     * during an emergency stop.
     */
    private final List<Button> operationalButtons = new ArrayList<>();
    private final List<Button> recoveryButtons = new ArrayList<>();
    /**
     * jogButtons is a subset of operationalButtons; rebuildJog drops and recreates it whenever the
     * set of axes changes.
     */
    private final List<Button> stepButtons = new ArrayList<>();
    private final List<Button> jogButtons = new ArrayList<>();
    /**
     * Axis letters from the last status joined together, for example XZ; applyStatus rebuilds the
     * jog rows only when a new status gives a different string.
     */
    private String jogSignature = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("cnc_console", MODE_PRIVATE);
        // buildUi must run before the two setText calls because it creates edHost and edToken.
        buildUi();
        // The saved values are only shown here; baseUrl and token stay empty until connect reads
        // these fields, and a built-in default host fills the field when none was saved.
        edHost.setText(prefs.getString(PREF_HOST, "http://192.168.1.50:8765"));
        edToken.setText(prefs.getString(PREF_TOKEN, ""));
    }

    @Override
    protected void onDestroy() {
        // Cancels the status poll and shuts down the shared scheduler, which also ends the demo
        // ticker, then shuts down the request thread so queued requests are dropped.
        if (pollFuture != null) pollFuture.cancel(false);
        if (poller != null) poller.shutdownNow();
        net.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the whole screen from top to bottom inside one vertical ScrollView. Cards are added
     * in display order, and the flags passed to button decide which buttons join the operational
     * and recovery lists.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(28));
        // The column fills the width and can grow taller than the screen, so the ScrollView can
        // scroll it.
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);

        // Dark header card with the title and subtitle; it holds no controls.
        LinearLayout header = card(Color.parseColor("#263238"), 16);
        TextView title = label("Пульт управления станком", 22, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title);
        TextView sub = label("Токарный станок · LinuxCNC · демо-режим доступен", 13, Color.parseColor("#B0BEC5"));
        sub.setPadding(dp(2), dp(4), dp(2), 0);
        header.addView(sub);
        root.addView(header);

        LinearLayout emergency = card(CARD, 14);
        // Emergency stop is neither operational nor recovery, so it is never disabled; like every
        // command it still goes through send, which refuses it while not connected.
        wideButton(emergency, "АВАРИЙНЫЙ СТОП", RED, v -> send("estop", null, "Аварийный стоп нажат"));
        LinearLayout eRow = row();
        // Reset is the only recovery button. applyStatus keeps it enabled whenever connected, even
        // while estop is true, when the operational buttons are disabled.
        eRow.addView(button("Снять аварию / Включить", GREEN, v -> confirm("Включение станка",
                "Снять аварийный стоп и включить станок? Убедитесь, что никого нет в зоне движения.",
                () -> send("estop_reset", null, "Станок включён")), false, true));
        // Homing passes an empty JSON object instead of null; send copies either one into a fresh
        // payload, so the request is the same.
        eRow.addView(button("В ноль (все оси)", SLATE, v -> confirm("Возврат в ноль",
                "Переместить все оси в ноль? Убедитесь, что на пути нет препятствий.",
                () -> send("home", new JSONObject(), "Возврат в ноль запущен")), true, false));
        emergency.addView(eRow);
        root.addView(emergency);

        LinearLayout connection = card(CARD, 14);
        connection.addView(section("ПОДКЛЮЧЕНИЕ"));
        // The address and token typed here are read only when connect runs; editing them later
        // changes nothing until the next connect.
        edHost = edit("Адрес ПК, например http://192.168.1.50:8765");
        connection.addView(edHost);
        edToken = edit("Код доступа (если задан на ПК)");
        edToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        connection.addView(edToken);
        LinearLayout cRow = row();
        cRow.addView(button("Подключиться", BLUE, v -> connect(), false, false));
        cRow.addView(button("Обновить", SLATE, v -> refreshStatus(), false, false));
        connection.addView(cRow);
        btnDemo = button("ДЕМО-РЕЖИМ", AMBER, v -> toggleDemo(), false, false);
        LinearLayout dRow = row();
        dRow.addView(btnDemo);
        connection.addView(dRow);
        tvConn = label("Не подключено", 14, MUTED);
        tvConn.setPadding(dp(6), dp(8), dp(6), dp(2));
        connection.addView(tvConn);
        root.addView(connection);

        LinearLayout statusCard = card(CARD, 14);
        statusCard.addView(section("СОСТОЯНИЕ СТАНКА"));
        // applyStatus replaces this background with a colour chosen from the estop flag and the
        // state text.
        tvState = label("Состояние: —", 19, Color.WHITE);
        tvState.setBackground(buttonBg(SLATE, 10));
        tvState.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(2), dp(2), dp(2), dp(8));
        tvState.setLayoutParams(p);
        statusCard.addView(tvState);
        tvMode = label("Режим: —", 15, TEXT);
        statusCard.addView(tvMode);
        tvMessage = label("", 14, MUTED);
        statusCard.addView(tvMessage);
        tvAxes = label("Координаты: —", 20, TEXT);
        tvAxes.setTypeface(Typeface.MONOSPACE);
        statusCard.addView(tvAxes);
        tvSpindle = label("Шпиндель: —", 16, TEXT);
        statusCard.addView(tvSpindle);
        tvProgram = label("Программа: —", 14, MUTED);
        statusCard.addView(tvProgram);
        tvError = label("", 14, RED);
        statusCard.addView(tvError);
        root.addView(statusCard);

        LinearLayout zero = card(CARD, 14);
        zero.addView(section("ПРИВЯЗКА ДЕТАЛИ · НУЛЬ ДЕТАЛИ"));
        zero.addView(label("Подведите инструмент к базовой точке, затем нажмите нужную кнопку. Текущая позиция станет нулём в G54.", 13, MUTED));
        LinearLayout zRow1 = row();
        // All three zeroing buttons ask for confirmation, then call setOffset; its two flags
        // choose which axes become zero.
        zRow1.addView(button("Привязать X и Z", GREEN, v -> confirm("Привязка детали",
                "Текущая позиция по X и Z станет нулём детали в G54. Продолжить?",
                () -> setOffset(true, true)), true, false));
        zero.addView(zRow1);
        LinearLayout zRow2 = row();
        zRow2.addView(button("Ноль X", SLATE, v -> confirm("Ноль по X", "Текущая позиция X станет нулём детали. Продолжить?",
                () -> setOffset(true, false)), true, false));
        zRow2.addView(button("Ноль Z", SLATE, v -> confirm("Ноль по Z", "Текущая позиция Z станет нулём детали. Продолжить?",
                () -> setOffset(false, true)), true, false));
        zero.addView(zRow2);
        root.addView(zero);

        LinearLayout jogCard = card(CARD, 14);
        jogCard.addView(section("ПОКАДРОВЫЙ ХОД · ОДНО НАЖАТИЕ = ОДИН ШАГ"));
        jogCard.addView(label("Шаг: X1=0.001 мм · X10=0.1 мм · X100=1 мм", 13, MUTED));
        LinearLayout sRow = row();
        // Step values in millimetres. The chained comparisons below map exactly these three
        // literals to the labels X1, X10 and X100.
        double[] steps = {0.001, 0.1, 1};
        for (double s : steps) {
            // Обработчику нужна ссылка на собственную кнопку, которая создаётся позже
            final Button[] self = new Button[1];
            Button b = button(s == 0.001 ? "X1" : s == 0.1 ? "X10" : "X100", SLATE,
                    v -> selectStep(self[0], s), false, false);
            // Set right after construction. A click can only come later, so self[0] is filled by
            // then and selectStep receives this very button.
            self[0] = b;
            stepButtons.add(b);
            sRow.addView(b);
        }
        jogCard.addView(sRow);
        // Holds the per-axis jog rows that rebuildJog refills; until axes are known it shows only
        // a hint.
        llJog = new LinearLayout(this);
        llJog.setOrientation(LinearLayout.VERTICAL);
        jogCard.addView(llJog);
        rebuildJog(null);
        root.addView(jogCard);

        LinearLayout spindle = card(CARD, 14);
        spindle.addView(section("ШПИНДЕЛЬ"));
        edRpm = edit("Обороты, например 1000");
        edRpm.setInputType(InputType.TYPE_CLASS_NUMBER);
        edRpm.setText("1000");
        spindle.addView(edRpm);
        LinearLayout sp = row();
        sp.addView(button("ВКЛЮЧИТЬ", GREEN, v -> {
            // The input type limits entry to digits, but the text is still parsed. Empty input
            // shows one toast, and a value that Integer.parseInt rejects, such as one above
            // 2147483647, shows another; in both cases nothing is sent.
            String rpm = edRpm.getText().toString().trim();
            if (rpm.isEmpty()) {
                toast("Введите обороты");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("rpm", Integer.parseInt(rpm));
            } catch (Exception ex) {
                toast("Неверные обороты");
                return;
            }
            send("spindle_on", body, "Шпиндель включён");
        }, true, false));
        sp.addView(button("ВЫКЛЮЧИТЬ", RED, v -> send("spindle_off", null, "Шпиндель остановлен"), true, false));
        spindle.addView(sp);
        root.addView(spindle);

        LinearLayout programCard = card(CARD, 14);
        programCard.addView(section("ПРОГРАММА G-КОДА"));
        // Starts empty. loadProgramList fills it with a placeholder at position 0 followed by the
        // program names, and loadProgram and checkGcode treat position 0 as no selection.
        programAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        programAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrograms = new Spinner(this);
        spPrograms.setAdapter(programAdapter);
        programCard.addView(spPrograms);
        LinearLayout prow = row();
        prow.addView(button("Загрузить", BLUE, v -> loadProgram(), true, false));
        prow.addView(button("Список программ", SLATE, v -> loadProgramList(), false, false));
        programCard.addView(prow);
        LinearLayout prow2 = row();
        // СТАРТ asks for confirmation, while ПАУЗА, ДАЛЬШЕ and СТОП send at once. All four are
        // operational, so they are disabled during emergency stop.
        prow2.addView(button("СТАРТ", GREEN, v -> confirm("Запуск программы",
                "Запустить выбранную программу?", () ->
                        send("program_run", null, "Программа запущена")), true, false));
        prow2.addView(button("ПАУЗА", AMBER, v -> send("program_pause", null, "Пауза"), true, false));
        prow2.addView(button("ДАЛЬШЕ", BLUE, v -> send("program_resume", null, "Продолжение"), true, false));
        prow2.addView(button("СТОП", RED, v -> send("program_stop", null, "Программа остановлена"), true, false));
        programCard.addView(prow2);
        root.addView(programCard);

        demoCard = card(CARD, 14);
        // Hidden until toggleDemo shows it; updateDemoPanel rewrites its contents on every demo
        // tick.
        demoCard.setVisibility(View.GONE);
        demoCard.addView(section("ЭМУЛЯЦИЯ ПРОГРАММЫ · ДЕМО"));
        tvDemoCommand = label("Команда: —", 15, BLUE);
        tvDemoCommand.setTypeface(Typeface.MONOSPACE);
        demoCard.addView(tvDemoCommand);
        demoProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max 1 and progress 0 keep the bar empty until the first demo status supplies real
        // totals.
        demoProgress.setMax(1);
        demoProgress.setProgress(0);
        LinearLayout.LayoutParams dp1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dp1.setMargins(dp(2), dp(8), dp(2), dp(8));
        demoProgress.setLayoutParams(dp1);
        demoCard.addView(demoProgress);
        tvDemoLog = label("Журнал выполнений появится после запуска программы.", 13, MUTED);
        tvDemoLog.setTypeface(Typeface.MONOSPACE);
        tvDemoLog.setTextSize(12);
        tvDemoLog.setBackground(buttonBg(Color.parseColor("#F5F7F9"), 10));
        tvDemoLog.setPadding(dp(10), dp(10), dp(10), dp(10));
        tvDemoLog.setMinHeight(dp(150));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dl.setMargins(dp(2), dp(4), dp(2), dp(2));
        tvDemoLog.setLayoutParams(dl);
        demoCard.addView(tvDemoLog);
        root.addView(demoCard);

        LinearLayout mdi = card(CARD, 14);
        mdi.addView(section("ОДИНОЧНАЯ КОМАНДА (MDI)"));
        edMdi = edit("Например: G0 X10");
        mdi.addView(edMdi);
        LinearLayout mdiRow = row();
        mdiRow.addView(button("Выполнить команду", BLUE, v -> {
            // The command is wrapped as a text field before confirmation, so the dialog quotes
            // exactly the string that will be sent.
            String cmd = edMdi.getText().toString().trim();
            if (cmd.isEmpty()) {
                toast("Введите команду");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("text", cmd);
            } catch (Exception ignored) {
            }
            confirm("MDI-команда", "Выполнить «" + cmd + "»? Убедитесь, что путь свободен.",
                    () -> send("mdi", body, "Команда отправлена"));
        }, true, false));
        mdi.addView(mdiRow);
        root.addView(mdi);

        LinearLayout gcodeCard = card(CARD, 14);
        gcodeCard.addView(section("ВИРТУАЛЬНАЯ ПРОВЕРКА · СТАНОК НЕ ДВИЖЕТСЯ"));
        gcodeCard.addView(label("Проверьте программу до запуска — ошибки и траектория появятся ниже.", 13, MUTED));
        // The editor text is used by four handlers: local save, upload to the machine, demo
        // emulation and the text check.
        edGcode = edit("Можно вставить G-код сюда");
        edGcode.setTypeface(Typeface.MONOSPACE);
        edGcode.setMinHeight(dp(100));
        gcodeCard.addView(edGcode);
        edProgName = edit("Имя программы, например detail-1.ngc");
        gcodeCard.addView(edProgName);
        LinearLayout gRow = row();
        gRow.addView(button("Сохранить", GREEN, v -> saveLocalProgram(), false, false));
        gRow.addView(button("Мои программы", SLATE, v -> showSavedPrograms(false), false, false));
        gRow.addView(button("Удалить", RED, v -> showSavedPrograms(true), false, false));
        gcodeCard.addView(gRow);
        LinearLayout gRow2 = row();
        gRow2.addView(button("Загрузить в станок", BLUE, v -> uploadProgram(), false, false));
        gRow2.addView(button("Эмуляция текста", AMBER, v -> emulateText(), false, false));
        gcodeCard.addView(gRow2);
        LinearLayout gRow3 = row();
        gRow3.addView(button("Проверить файл", BLUE, v -> checkGcode(true), false, false));
        gRow3.addView(button("Проверить текст", Color.parseColor("#00695C"), v -> checkGcode(false), false, false));
        gcodeCard.addView(gRow3);
        tvCheckResult = label("Результат проверки появится здесь", 14, MUTED);
        tvCheckResult.setBackground(buttonBg(Color.parseColor("#F5F7F9"), 10));
        tvCheckResult.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams cr = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cr.setMargins(dp(2), dp(8), dp(2), dp(4));
        tvCheckResult.setLayoutParams(cr);
        gcodeCard.addView(tvCheckResult);
        // Sits below the check result. showCheckResult gives it segments and bounds, and
        // updateDemoPanel gives it the current X and Z position.
        pathView = new PathView(this);
        pathView.setBackground(cardBg(Color.WHITE, 10));
        LinearLayout.LayoutParams pv = new LinearLayout.LayoutParams(MATCH_PARENT, dp(220));
        pv.setMargins(dp(2), dp(6), dp(2), dp(2));
        pathView.setLayoutParams(pv);
        gcodeCard.addView(pathView);
        root.addView(gcodeCard);

        LinearLayout selfTestCard = card(CARD, 14);
        selfTestCard.addView(section("САМОПРОВЕРКА ПУЛЬТА"));
        wideButton(selfTestCard, "Проверить все режимы", SLATE, v -> runSelfTest());
        tvSelfTest = label("Все режимы проверятся локально — станок не движется.", 13, MUTED);
        tvSelfTest.setBackground(buttonBg(Color.parseColor("#F5F7F9"), 10));
        tvSelfTest.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        st.setMargins(dp(2), dp(6), dp(2), dp(2));
        tvSelfTest.setLayoutParams(st);
        selfTestCard.addView(tvSelfTest);
        root.addView(selfTestCard);

        LinearLayout infoCard = card(CARD, 14);
        infoCard.addView(section("СПРАВКА"));
        wideButton(infoCard, "Памятка токаря и G-коды", BLUE,
                v -> startActivity(new Intent(this, ReferenceActivity.class)));
        infoCard.addView(label("Коды, циклы, смещения и правила безопасности — с поиском.", 13, MUTED));
        root.addView(infoCard);

        LinearLayout contacts = card(CARD, 14);
        contacts.addView(section("РАЗРАБОТЧИК"));
        TextView name = label("Петров Алексей Николаевич", 15, TEXT);
        name.setTypeface(null, Typeface.BOLD);
        contacts.addView(name);
        TextView email = label("E-mail: dev@cnc-console.example", 15, BLUE);
        email.setTextIsSelectable(true);
        contacts.addView(email);
        wideButton(contacts, "Написать разработчику", BLUE, v -> sendEmail());
        root.addView(contacts);

        // Every tracked button starts disabled and X10 starts highlighted. Buttons become usable
        // only after a connection or demo mode reaches afterConnect and applyStatus.
        setOperational(false);
        setRecovery(false);
        selectStep(stepButtons.get(1), 0.1);
    }

    /**
     * Recreates one row per axis, each with minus and plus buttons. The old jog buttons are first
     * removed from operationalButtons, so enabling or disabling never touches views that have left
     * the screen.
     */
    private void rebuildJog(JSONArray axes) {
        operationalButtons.removeAll(jogButtons);
        jogButtons.clear();
        llJog.removeAllViews();
        if (axes == null || axes.length() == 0) {
            TextView hint = label("Оси появятся после подключения или в демо-режиме", 13, MUTED);
            hint.setPadding(dp(4), dp(10), dp(4), dp(4));
            llJog.addView(hint);
            return;
        }
        for (int i = 0; i < axes.length(); i++) {
            JSONObject axis = axes.optJSONObject(i);
            if (axis == null) continue;
            // Uses the axis's own index field when present and falls back to its position in the
            // array. Each row captures its own index for its two lambdas.
            int index = axis.optInt("index", i);
            String letter = axis.optString("letter", "?");
            LinearLayout line = row();
            TextView lbl = label(letter, 20, TEXT);
            lbl.setTypeface(null, Typeface.BOLD);
            lbl.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.5f));
            lbl.setGravity(Gravity.CENTER);
            line.addView(lbl);
            Button minus = button("−", SLATE, v -> jog(index, -1), true, false);
            Button plus = button("+", SLATE, v -> jog(index, 1), true, false);
            jogButtons.add(minus);
            jogButtons.add(plus);
            line.addView(minus);
            line.addView(plus);
            llJog.addView(line);
        }
        // New buttons are enabled at once only when connected and not in emergency stop, matching
        // the state applyStatus has just set.
        setOperational(connected && !estop);
    }

    /**
     * Sends one step per tap. For example, with X10 selected, minus on axis 0 sends axis 0,
     * direction -1 and step 0.1, plus the action key that send adds. The null success text lets
     * the bridge's message, or Готово, be shown.
     */
    private void jog(int axis, int direction) {
        JSONObject body = new JSONObject();
        try {
            body.put("axis", axis);
            body.put("direction", direction);
            body.put("step", step);
        } catch (Exception ignored) {
        }
        send("jog", body, null);
    }

    /**
     * The body always carries system 1 and both flags, so Ноль X sends x true and z false, and
     * Привязать X и Z sends both true.
     */
    private void setOffset(boolean x, boolean z) {
        JSONObject body = new JSONObject();
        try {
            body.put("system", 1);
            body.put("x", x);
            body.put("z", z);
        } catch (Exception ignored) {
        }
        send("set_offset", body, null);
    }

    /**
     * Stores the new increment and repaints all three step buttons, blue for the selected one and
     * slate for the rest. Buttons are compared by reference, so a button not in stepButtons leaves
     * all three slate.
     */
    private void selectStep(Button selected, double value) {
        step = value;
        for (Button b : stepButtons) b.setBackground(buttonBg(b == selected ? BLUE : SLATE, 10));
    }

    /**
     * Leaves demo mode first so that request uses HTTP. It then normalises and saves the address
     * and token and pings /api/ping on the request thread. Only an ok:true reply reaches
     * afterConnect; any failure marks the console disconnected and disables the buttons.
     */
    private void connect() {
        if (demoMode) exitDemo();
        String host = edHost.getText().toString().trim();
        if (host.isEmpty()) {
            toast("Введите адрес ПК");
            return;
        }
        if (!host.startsWith("http://") && !host.startsWith("https://")) host = "http://" + host;
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        baseUrl = host;
        token = edToken.getText().toString().trim();
        // Saved before the ping answers, so an address that cannot be reached is still remembered.
        prefs.edit().putString(PREF_HOST, host).putString(PREF_TOKEN, token).apply();
        tvConn.setText("Подключение…");
        tvConn.setTextColor(AMBER);
        // host is reassigned above and cannot be captured by the lambda, so url is its effectively
        // final copy.
        String url = host;
        net.execute(() -> {
            try {
                JSONObject ping = new JSONObject(request("/api/ping", "GET", null));
                // A reply without ok:true is treated as a failure and takes the same path as a
                // network error.
                if (!ping.optBoolean("ok", false)) throw new IOException("Мост не отвечает");
                // The simulation flag only changes the connection label.
                runOnUiThread(() -> afterConnect(url + (ping.optBoolean("simulation") ? " (СИМУЛЯЦИЯ)" : "")));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    connected = false;
                    tvConn.setText("Нет связи: " + ex.getMessage());
                    tvConn.setTextColor(RED);
                    setOperational(false);
                    setRecovery(false);
                    toast("Не удалось подключиться. Проверьте Wi-Fi, адрес и код доступа.");
                });
            }
        });
    }

    /**
     * Enters demo mode with no network at all. It creates a new DemoEngine, marks the console
     * connected with no emergency stop and shows the demo card, then reuses afterConnect, whose
     * status and program-list requests demoRequest answers. Polling is skipped in demo mode; the
     * 250 ms ticker drives updates instead.
     */
    private void toggleDemo() {
        if (demoMode) {
            exitDemo();
            return;
        }
        demoMode = true;
        demo = new DemoEngine();
        connected = true;
        estop = false;
        btnDemo.setText("ВЫЙТИ ИЗ ДЕМО");
        btnDemo.setBackground(buttonBg(RED, 10));
        demoCard.setVisibility(View.VISIBLE);
        afterConnect("ДЕМО · без ПК и платы");
        startDemoTicker();
        toast("Демо-режим: выберите программу, нажмите «Загрузить», затем «СТАРТ»");
    }

    /**
     * Undoes demo mode and leaves the console disconnected. jogSignature is cleared so that the
     * first status after the next connection rebuilds the jog rows, even if its axis letters match
     * the demo's.
     */
    private void exitDemo() {
        demoMode = false;
        demo = null;
        connected = false;
        estop = false;
        stopDemoTicker();
        if (pollFuture != null) {
            pollFuture.cancel(false);
            pollFuture = null;
        }
        // The current position given to pathView came only from demo ticks, so clearCurrent is
        // called on leaving.
        if (pathView != null) pathView.clearCurrent();
        demoCard.setVisibility(View.GONE);
        btnDemo.setText("ДЕМО-РЕЖИМ");
        btnDemo.setBackground(buttonBg(AMBER, 10));
        tvConn.setText("Демо выключено. Подключитесь к ПК");
        tvConn.setTextColor(MUTED);
        jogSignature = "";
        rebuildJog(null);
        setOperational(false);
        setRecovery(false);
    }

    /**
     * Enables recovery buttons at once but leaves operational ones to applyStatus, which knows the
     * emergency-stop state. It then fetches status, reloads the program list and starts polling.
     */
    private void afterConnect(String message) {
        connected = true;
        tvConn.setText("Подключено: " + message);
        tvConn.setTextColor(GREEN);
        setRecovery(true);
        refreshStatus();
        loadProgramList();
        startPolling();
    }

    /**
     * Cancels any earlier poll before scheduling, so repeated connects keep a single poll; the
     * first run comes one second after the call. After a failure the poll keeps firing, but
     * refreshStatus returns at once until connected is true again.
     */
    private void startPolling() {
        if (demoMode) return;
        if (poller == null || poller.isShutdown()) poller = Executors.newSingleThreadScheduledExecutor();
        if (pollFuture != null) pollFuture.cancel(false);
        pollFuture = poller.scheduleAtFixedRate(this::refreshStatus, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Every 250 ms it advances the engine and reads its status on the scheduler thread, then
     * applies that status on the UI thread.
     */
    private void startDemoTicker() {
        if (poller == null || poller.isShutdown()) poller = Executors.newSingleThreadScheduledExecutor();
        stopDemoTicker();
        demoFuture = poller.scheduleAtFixedRate(() -> {
            if (!demoMode || demo == null) return;
            demo.tick();
            final JSONObject status = demo.status();
            runOnUiThread(() -> {
                // demoMode is checked again on the UI thread because exitDemo may run between the
                // tick and this posted update; without the check, a stale status could re-enable
                // buttons after leaving demo mode.
                if (!demoMode) return;
                applyStatus(status);
                updateDemoPanel(status);
            });
        }, 250, 250, TimeUnit.MILLISECONDS);
    }

    private void stopDemoTicker() {
        if (demoFuture != null) {
            demoFuture.cancel(false);
            demoFuture = null;
        }
    }

    /**
     * Shows the demo's current command, progress and log, and passes the X and Z positions to
     * pathView. Example: demo_total 0 and demo_progress 0 give max 1 and progress 0, an empty bar
     * rather than a zero maximum; progress 7 of total 5 is capped at 5.
     */
    private void updateDemoPanel(JSONObject status) {
        int progress = status.optInt("demo_progress", 0);
        int total = status.optInt("demo_total", 0);
        demoProgress.setMax(Math.max(1, total));
        demoProgress.setProgress(Math.min(progress, Math.max(1, total)));
        tvDemoCommand.setText("Команда: " + status.optString("demo_command", "—") + "   |   шаг " + progress + " из " + total);
        StringBuilder log = new StringBuilder();
        JSONArray messages = status.optJSONArray("demo_log");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                log.append(messages.optString(i, "")).append('\n');
            }
        }
        // Log lines are joined with newlines, and trim drops the trailing one.
        tvDemoLog.setText(log.toString().trim());
        double x = 0;
        double z = 0;
        JSONArray axes = status.optJSONArray("axes");
        if (axes != null) {
            for (int i = 0; i < axes.length(); i++) {
                JSONObject axis = axes.optJSONObject(i);
                if (axis == null) continue;
                // Axes other than X and Z are ignored, and a missing axis leaves its coordinate at
                // 0.
                if ("X".equals(axis.optString("letter"))) x = axis.optDouble("position", 0);
                if ("Z".equals(axis.optString("letter"))) z = axis.optDouble("position", 0);
            }
        }
        pathView.setCurrent(x, z);
    }

    /**
     * Callable from any thread, including the poller. It does nothing while disconnected or while
     * an earlier status request is still pending, and the finally block clears the busy flag
     * whatever the outcome. A failed request marks the console disconnected, which stops later
     * polls from sending.
     */
    private void refreshStatus() {
        if (!connected || !statusBusy.compareAndSet(false, true)) return;
        net.execute(() -> {
            try {
                JSONObject status = new JSONObject(request("/api/status", "GET", null));
                runOnUiThread(() -> applyStatus(status));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    connected = false;
                    tvConn.setText("Потеря связи: " + ex.getMessage());
                    tvConn.setTextColor(RED);
                    setOperational(false);
                    setRecovery(false);
                });
            } finally {
                statusBusy.set(false);
            }
        });
    }

    /**
     * Renders one status object from either the bridge or the demo engine and works out button
     * enablement from it. It also writes the shared estop flag that rebuildJog and later calls
     * read.
     */
    private void applyStatus(JSONObject status) {
        String state = status.optString("state", "—");
        estop = status.optBoolean("estop", false);
        // Colour rule: emergency stop is red whatever the state text, the exact state ВКЛЮЧЕНО is
        // green and anything else is amber.
        int stateColor = estop ? RED : "ВКЛЮЧЕНО".equals(state) ? GREEN : AMBER;
        tvState.setText("Состояние: " + state);
        tvState.setBackground(buttonBg(stateColor, 10));
        tvMode.setText("Режим: " + status.optString("mode", "—"));
        tvMessage.setText(status.optString("message", ""));
        JSONArray axes = status.optJSONArray("axes");
        StringBuilder text = new StringBuilder("Координаты: ");
        StringBuilder signature = new StringBuilder();
        if (axes != null) {
            for (int i = 0; i < axes.length(); i++) {
                JSONObject axis = axes.optJSONObject(i);
                if (axis == null) continue;
                String letter = axis.optString("letter", "?");
                signature.append(letter);
                // The prefix Координаты: is 12 characters, so the separator goes before every axis
                // except the first. X 1.5 and Z -2 give Координаты: X +1.500 мм   Z -2.000 мм.
                if (text.length() > 12) text.append("   ");
                text.append(letter).append(" ").append(String.format(Locale.US, "%+.3f", axis.optDouble("position", 0))).append(" мм");
            }
        }
        // With no readable axes the line reads Координаты: — and the signature stays empty.
        if (signature.length() == 0) text.append("—");
        tvAxes.setText(text.toString());
        // Rebuilding only when the letters change keeps the jog buttons from being recreated on
        // every one-second poll.
        if (!signature.toString().equals(jogSignature)) {
            jogSignature = signature.toString();
            rebuildJog(axes);
        }
        JSONObject spindle = status.optJSONObject("spindle");
        boolean spindleOn = spindle != null && spindle.optBoolean("on", false);
        double rpm = spindle != null ? spindle.optDouble("speed", 0) : 0;
        tvSpindle.setText(spindleOn ? "Шпиндель: ВКЛ, " + (int) rpm + " об/мин" : "Шпиндель: ВЫКЛ");
        JSONObject program = status.optJSONObject("program");
        String file = program == null ? "" : program.optString("file", "");
        // Only the part after the last slash is shown, so /a/b/part.ngc shows part.ngc. A name
        // with no slash is shown whole, because lastIndexOf returns -1 and the substring starts at
        // 0.
        String fileName = file.isEmpty() ? "не загружена" : file.substring(file.lastIndexOf('/') + 1);
        String programState = program == null ? "" : program.optString("state", "IDLE");
        // IDLE and PAUSED get their own words; every other state string is shown as running.
        String programText = "IDLE".equals(programState) ? "ожидание" : "PAUSED".equals(programState) ? "пауза" : "выполняется";
        tvProgram.setText("Программа: " + fileName + " | строка " + (program == null ? 0 : program.optInt("line", 0)) + " | " + programText);
        JSONArray errors = status.optJSONArray("errors");
        if (errors != null && errors.length() > 0) {
            // Only the last entry of the errors array is displayed.
            JSONObject last = errors.optJSONObject(errors.length() - 1);
            tvError.setText("Сообщение: " + (last != null ? last.optString("text", "") : ""));
        } else {
            tvError.setText("");
        }
        setOperational(connected && !estop);
        setRecovery(connected);
    }

    /**
     * Posts one command to /api/command on the request thread. The caller's body is copied through
     * its JSON text, so adding the action key never changes the object the caller holds.
     */
    private void send(String action, JSONObject body, String successText) {
        if (!connected) {
            toast("Сначала подключитесь или включите демо-режим");
            return;
        }
        net.execute(() -> {
            try {
                JSONObject payload = body == null ? new JSONObject() : new JSONObject(body.toString());
                payload.put("action", action);
                JSONObject response = new JSONObject(request("/api/command", "POST", payload.toString()));
                // A reply without ok:true becomes an exception carrying the bridge's error text,
                // which is shown after Ошибка:.
                if (!response.optBoolean("ok", false)) throw new IOException(response.optString("error", "Ошибка"));
                // The bridge's own message wins over successText; with neither, Готово is shown.
                String message = response.optString("message", successText == null ? "Готово" : successText);
                runOnUiThread(() -> {
                    toast(message);
                    // Each successful command triggers a status refresh, so the screen shows its
                    // effect before the next poll.
                    refreshStatus();
                });
            } catch (Exception ex) {
                runOnUiThread(() -> toast("Ошибка: " + ex.getMessage()));
            }
        });
    }

    private void loadProgramList() {
        net.execute(() -> {
            try {
                JSONObject response = new JSONObject(request("/api/programs", "GET", null));
                JSONArray array = response.optJSONArray("programs");
                List<String> names = new ArrayList<>();
                // Placeholder at position 0; loadProgram and checkGcode reject it as no choice.
                names.add("— выберите программу —");
                if (array != null) for (int i = 0; i < array.length(); i++) names.add(array.optString(i));
                runOnUiThread(() -> {
                    // The adapter is replaced only on the UI thread, after the whole list has been
                    // read, so a failed request leaves the old list in place.
                    programAdapter.clear();
                    programAdapter.addAll(names);
                    programAdapter.notifyDataSetChanged();
                });
            } catch (Exception ex) {
                runOnUiThread(() -> toast("Список программ недоступен: " + ex.getMessage()));
            }
        });
    }

    private void loadProgram() {
        int position = spPrograms.getSelectedItemPosition();
        // Position 0 is the placeholder and -1 means nothing is selected; both are rejected, as is
        // any position outside the adapter.
        if (position <= 0 || position >= programAdapter.getCount()) {
            toast("Выберите программу из списка");
            return;
        }
        String name = programAdapter.getItem(position);
        net.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                JSONObject response = new JSONObject(request("/api/programs/load", "POST", body.toString()));
                if (!response.optBoolean("ok", false)) throw new IOException(response.optString("error", "Ошибка"));
                runOnUiThread(() -> {
                    toast("Программа загружена: " + name);
                    refreshStatus();
                });
            } catch (Exception ex) {
                runOnUiThread(() -> toast("Ошибка: " + ex.getMessage()));
            }
        });
    }

    /* ================= Редактор своих программ G-кода в приложении ================= */

    private JSONObject myPrograms() {
        // Parses the stored name-to-text map anew on every call. A missing, empty or unreadable
        // value gives an empty object, and the next save then writes only what that object holds.
        try {
            String raw = prefs.getString(PREF_MY_PROGRAMS, "{}");
            return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    /**
     * Stores the editor text under the entered name in preferences only; nothing is sent, and a
     * name that already exists is overwritten.
     */
    private void saveLocalProgram() {
        String name = edProgName.getText().toString().trim();
        String text = edGcode.getText().toString();
        if (name.isEmpty()) {
            toast("Введите имя программы");
            return;
        }
        if (text.trim().isEmpty()) {
            toast("Напишите или вставьте G-код");
            return;
        }
        // Names not ending in .ngc or .nc, compared without regard to case, get .ngc: part becomes
        // part.ngc, while PART.NC stays as it is; the final name is written back into the field.
        if (!name.toLowerCase(Locale.US).endsWith(".ngc") && !name.toLowerCase(Locale.US).endsWith(".nc")) name += ".ngc";
        try {
            JSONObject programs = myPrograms();
            programs.put(name, text);
            prefs.edit().putString(PREF_MY_PROGRAMS, programs.toString()).apply();
            edProgName.setText(name);
            toast("Сохранено в приложении: " + name);
        } catch (Exception ex) {
            toast("Не удалось сохранить: " + ex.getMessage());
        }
    }

    /**
     * Shows the saved names in sorted order in one dialog used both to open and to delete. The
     * chosen index maps back through the same sorted array.
     */
    private void showSavedPrograms(boolean deleteMode) {
        JSONObject programs = myPrograms();
        List<String> names = new ArrayList<>();
        Iterator<String> iterator = programs.keys();
        while (iterator.hasNext()) names.add(iterator.next());
        Collections.sort(names);
        if (names.isEmpty()) {
            toast("В приложении ещё нет сохранённых программ");
            return;
        }
        String[] items = names.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(deleteMode ? "Удалить программу" : "Мои программы")
                .setItems(items, (dialog, which) -> {
                    String name = items[which];
                    if (deleteMode) {
                        // Removes the name from the object read when the dialog opened, then
                        // writes that whole object back.
                        programs.remove(name);
                        prefs.edit().putString(PREF_MY_PROGRAMS, programs.toString()).apply();
                        toast("Удалено: " + name);
                    } else {
                        // Opening replaces both the name field and the editor text, discarding any
                        // unsaved editing.
                        edProgName.setText(name);
                        edGcode.setText(programs.optString(name, ""));
                        toast("Открыто: " + name);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Builds the name and text body for save requests. A blank name becomes my-program.ngc, and
     * the same extension rule as saveLocalProgram applies.
     */
    private JSONObject currentProgramBody() {
        String name = edProgName.getText().toString().trim();
        String text = edGcode.getText().toString();
        JSONObject body = new JSONObject();
        try {
            if (name.isEmpty()) name = "my-program.ngc";
            if (!name.toLowerCase(Locale.US).endsWith(".ngc") && !name.toLowerCase(Locale.US).endsWith(".nc")) name += ".ngc";
            body.put("name", name);
            body.put("text", text);
        } catch (Exception ignored) {
        }
        return body;
    }

    // Сохраняет введённый G-код на стороне станка и загружает его как текущую программу.
    private void uploadProgram() {
        if (!connected) { toast("Сначала подключитесь или включите демо-режим"); return; }
        if (edGcode.getText().toString().trim().isEmpty()) { toast("Напишите или вставьте G-код"); return; }
        final JSONObject body = currentProgramBody();
        net.execute(() -> {
            try {
                // Two steps on the request thread: save the text on the bridge, then load it.
                // Either reply without ok:true stops the chain with its error text.
                JSONObject save = new JSONObject(request("/api/programs/save", "POST", body.toString()));
                if (!save.optBoolean("ok", false)) throw new IOException(save.optString("error", "Ошибка сохранения"));
                // The name in the save reply, when present, is the one loaded, so a name the
                // bridge changes is still found; otherwise the sent name is used.
                String name = save.optString("name", body.optString("name"));
                JSONObject loadBody = new JSONObject();
                loadBody.put("name", name);
                JSONObject load = new JSONObject(request("/api/programs/load", "POST", loadBody.toString()));
                if (!load.optBoolean("ok", false)) throw new IOException(load.optString("error", "Ошибка загрузки"));
                // The program list is refreshed so the uploaded file appears in the spinner.
                runOnUiThread(() -> { toast("Программа загружена в станок: " + name); loadProgramList(); refreshStatus(); });
            } catch (Exception ex) {
                runOnUiThread(() -> toast("Ошибка: " + ex.getMessage()));
            }
        });
    }

    // Включает демо-режим при необходимости, загружает введённый G-код и сразу запускает эмуляцию.
    private void emulateText() {
        if (edGcode.getText().toString().trim().isEmpty()) { toast("Напишите или вставьте G-код"); return; }
        // toggleDemo sets demoMode before returning, so the requests queued below are answered by
        // the demo engine, never sent over the network, even when a bridge was connected.
        if (!demoMode) { toggleDemo(); }
        final JSONObject body = currentProgramBody();
        net.execute(() -> {
            try {
                JSONObject save = new JSONObject(request("/api/programs/save", "POST", body.toString()));
                if (!save.optBoolean("ok", false)) throw new IOException(save.optString("error", "Ошибка"));
                String name = save.optString("name", body.optString("name"));
                JSONObject loadBody = new JSONObject();
                loadBody.put("name", name);
                // The load reply is not checked; only the run reply decides which message is
                // shown.
                request("/api/programs/load", "POST", loadBody.toString());
                JSONObject run = new JSONObject(request("/api/command", "POST", new JSONObject().put("action", "program_run").toString()));
                runOnUiThread(() -> { toast(run.optBoolean("ok", false) ? "Эмуляция запущена — смотрите журнал ниже" : run.optString("error", "Ошибка эмуляции")); refreshStatus(); });
            } catch (Exception ex) {
                runOnUiThread(() -> toast("Ошибка эмуляции: " + ex.getMessage()));
            }
        });
    }

    /* ================= Виртуальная проверка G-кода и ошибки ================= */

    private void checkGcode(boolean checkSelected) {
        // Checks either the program selected in the list, sent by name, or the editor text, sent
        // as text; nothing moves. The request goes to /api/gcode/check, and showCheckResult draws
        // the reply.
        if (!connected) {
            toast("Сначала подключитесь или включите демо-режим");
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            if (checkSelected) {
                int position = spPrograms.getSelectedItemPosition();
                if (position <= 0 || position >= programAdapter.getCount()) {
                    toast("Выберите программу в списке");
                    return;
                }
                body.put("name", programAdapter.getItem(position));
            } else {
                String text = edGcode.getText().toString();
                if (text.trim().isEmpty()) {
                    toast("Вставьте G-код или выберите файл");
                    return;
                }
                body.put("text", text);
            }
        } catch (Exception ex) {
            toast("Не удалось подготовить запрос");
            return;
        }
        tvCheckResult.setText("Проверяем программу…");
        tvCheckResult.setTextColor(AMBER);
        net.execute(() -> {
            try {
                JSONObject response = new JSONObject(request("/api/gcode/check", "POST", body.toString()));
                // Only a reply with an error field and without ok:true counts as a failure. A
                // reply with ok false but no error field is still rendered, in red, by
                // showCheckResult.
                if (response.has("error") && !response.optBoolean("ok", false)) throw new IOException(response.optString("error"));
                runOnUiThread(() -> showCheckResult(response));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    tvCheckResult.setText("Ошибка проверки: " + ex.getMessage());
                    tvCheckResult.setTextColor(RED);
                });
            }
        });
    }

    /**
     * Puts the summary, numbered errors, bulleted warnings and source into one text, colours it by
     * the ok flag and passes the segments and bounds to pathView.
     */
    private void showCheckResult(JSONObject response) {
        boolean ok = response.optBoolean("ok", false);
        StringBuilder text = new StringBuilder(response.optString("summary", ""));
        JSONArray errors = response.optJSONArray("errors");
        if (errors != null && errors.length() > 0) {
            text.append("\n\nОШИБКИ:");
            for (int i = 0; i < errors.length(); i++) {
                JSONObject error = errors.optJSONObject(i);
                if (error == null) continue;
                // Numbers follow array positions, so a skipped null entry leaves a gap: valid
                // entries at positions 0 and 2 show as 1. and 3.
                text.append("\n").append(i + 1).append(". Строка ").append(error.optInt("line", 0))
                        .append(": ").append(error.optString("text", ""));
            }
        }
        JSONArray warnings = response.optJSONArray("warnings");
        if (warnings != null && warnings.length() > 0) {
            text.append("\n\nПРЕДУПРЕЖДЕНИЯ:");
            for (int i = 0; i < warnings.length(); i++) {
                JSONObject warning = warnings.optJSONObject(i);
                if (warning == null) continue;
                text.append("\n• Строка ").append(warning.optInt("line", 0))
                        .append(": ").append(warning.optString("text", ""));
            }
        }
        text.append("\n\nИсточник: ").append(response.optString("source", ""));
        tvCheckResult.setText(text.toString());
        tvCheckResult.setTextColor(ok ? GREEN : RED);
        pathView.setData(response.optJSONArray("segments"), response.optJSONObject("bounds"));
    }

    // Запрашивает самопроверку и показывает результат по каждому режиму.
    private void runSelfTest() {
        // POSTs an empty JSON object to /api/selftest; in demo mode the engine answers it through
        // demoRequest.
        if (!connected) { toast("Сначала подключитесь или включите демо-режим"); return; }
        tvSelfTest.setText("Проверяем все режимы…");
        tvSelfTest.setTextColor(AMBER);
        net.execute(() -> {
            try {
                JSONObject response = new JSONObject(request("/api/selftest", "POST", "{}"));
                runOnUiThread(() -> {
                    boolean ok = response.optBoolean("ok", false);
                    StringBuilder text = new StringBuilder(response.optString("summary", ""));
                    JSONArray results = response.optJSONArray("results");
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            // Each result gets a tick or a cross, and only failed items add their
                            // detail text.
                            text.append("\n").append(item.optBoolean("ok", false) ? "✓ " : "✗ ")
                                    .append(item.optString("name", ""));
                            if (!item.optBoolean("ok", false)) text.append(" — ").append(item.optString("detail", ""));
                        }
                    }
                    tvSelfTest.setText(text.toString());
                    tvSelfTest.setTextColor(ok ? GREEN : RED);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    tvSelfTest.setText("Ошибка самопроверки: " + ex.getMessage());
                    tvSelfTest.setTextColor(RED);
                });
            }
        });
    }

    /**
     * Opens a chooser of mail apps with the subject filled in; if starting it throws, a toast
     * shows the address instead.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:dev@cnc-console.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "CNC Консоль");
        try {
            startActivity(Intent.createChooser(intent, "Выбрать почтовое приложение"));
        } catch (Exception ex) {
            toast("Почтовое приложение не найдено. Адрес: dev@cnc-console.example");
        }
    }

    /**
     * Every call passes through here. In demo mode it answers locally without touching the
     * network; otherwise it opens an HTTP connection to baseUrl plus path, with 1.5 s connect and
     * read timeouts.
     */
    private String request(String path, String method, String body) throws IOException {
        if (demoMode && demo != null) return demoRequest(path, body);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        // The token header is sent only when a token was entered.
        if (token != null && !token.isEmpty()) connection.setRequestProperty("X-CNC-Token", token);
        int code;
        String response;
        // A failure while writing or reading still disconnects, which closes the connection's streams.
        try {
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length streaming declares the exact byte count of the UTF-8 body, which must
                // match the bytes written below.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream output = connection.getOutputStream();
                output.write(data);
                output.close();
            }
            code = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, so the bridge's error
            // text can go into the exception.
            response = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Any status other than 200 throws, including other 2xx codes; a 500 with an empty body
        // gives the message HTTP 500.
        if (code != 200) throw new IOException("HTTP " + code + (response.isEmpty() ? "" : ": " + response));
        return response;
    }

    /**
     * Maps each bridge path to the matching DemoEngine call. A null or empty body is parsed as {},
     * so callers handle demo replies exactly like HTTP ones.
     */
    private String demoRequest(String path, String body) {
        JSONObject response;
        try {
            JSONObject data = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
            if ("/api/ping".equals(path)) response = demo.ping();
            else if ("/api/status".equals(path)) response = demo.status();
            else if ("/api/programs".equals(path)) response = demo.programs();
            else if ("/api/command".equals(path)) response = demo.command(data);
            else if ("/api/programs/load".equals(path)) response = demo.loadProgram(data.optString("name"));
            else if ("/api/programs/save".equals(path)) response = demo.saveProgram(data.optString("name"), data.optString("text"));
            else if ("/api/programs/text".equals(path)) response = demo.saveProgram(data.optString("name"), data.optString("text"));
            else if ("/api/gcode/check".equals(path)) response = demo.gcodeCheck(data);
            else if ("/api/selftest".equals(path)) response = demo.selftest();
            else response = new JSONObject().put("ok", false).put("error", "Не найдено");
        } catch (Exception ex) {
            // Exceptions become ok:false replies instead of propagating, so callers see demo
            // failures through the same ok check.
            try {
                response = new JSONObject().put("ok", false).put("error", String.valueOf(ex.getMessage()));
            } catch (Exception ignored) {
                response = new JSONObject();
            }
        }
        return response.toString();
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8. A null stream,
     * which getErrorStream can return, gives an empty string.
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
        stream.close();
        return output.toString("UTF-8");
    }

    /**
     * The action runs only when the positive button is tapped; cancelling or dismissing the dialog
     * does nothing.
     */
    private void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Выполнить", (dialog, which) -> action.run())
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies to whatever is registered at call time; jog buttons created later get their state
     * from rebuildJog.
     */
    private void setOperational(boolean enabled) {
        for (Button button : operationalButtons) button.setEnabled(enabled);
    }

    private void setRecovery(boolean enabled) {
        for (Button button : recoveryButtons) button.setEnabled(enabled);
    }

    /**
     * Vertical container with a rounded bordered background, full width and 6 dp vertical margins;
     * every section of the screen is one of these.
     */
    private LinearLayout card(int color, int radiusDp) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg(color, radiusDp));
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(2), dp(6), dp(2), dp(6));
        card.setLayoutParams(p);
        return card;
    }

    /**
     * Rounded rectangle with a 1 dp border in the BORDER colour, used for cards, edit fields and
     * pathView.
     */
    private Drawable cardBg(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), BORDER);
        return shape;
    }

    /**
     * The pressed state must be added before the empty state, because StateListDrawable uses the
     * first matching entry and the empty set matches every state.
     */
    private Drawable buttonBg(int color, int radiusDp) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(darken(color), radiusDp));
        states.addState(new int[]{}, shape(color, radiusDp));
        return states;
    }

    private Drawable shape(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /**
     * Lowers the HSV value to 82 percent and keeps hue and saturation, so a value of 1.0 becomes
     * 0.82.
     */
    private int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.82f;
        return Color.HSVToColor(hsv);
    }

    private TextView section(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12);
        view.setTextColor(MUTED);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(2), dp(2), dp(2), dp(8));
        return view;
    }

    private TextView label(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(dp(2), dp(2), dp(2), dp(2));
        return view;
    }

    private EditText edit(String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setTextSize(15);
        view.setTextColor(TEXT);
        view.setHintTextColor(Color.parseColor("#9E9E9E"));
        view.setBackground(cardBg(Color.WHITE, 10));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(2), dp(4), dp(2), dp(4));
        view.setLayoutParams(p);
        return view;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(4), 0, dp(4));
        row.setLayoutParams(p);
        return row;
    }

    /**
     * Zero width with weight 1 makes the buttons in a row share its width equally. The two flags
     * register the button for setOperational and setRecovery.
     */
    private Button button(String text, int color, View.OnClickListener listener, boolean operational, boolean recovery) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        button.setTypeface(null, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackground(buttonBg(color, 10));
        button.setMinHeight(dp(54));
        button.setPadding(dp(6), dp(8), dp(6), dp(8));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        p.setMargins(dp(4), dp(3), dp(4), dp(3));
        button.setLayoutParams(p);
        button.setOnClickListener(listener);
        if (operational) operationalButtons.add(button);
        if (recovery) recoveryButtons.add(button);
        return button;
    }

    /**
     * Full-width button added straight to the parent and never registered, so it is never
     * disabled.
     */
    private void wideButton(LinearLayout parent, String text, int color, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(17);
        button.setTextColor(Color.WHITE);
        button.setTypeface(null, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackground(buttonBg(color, 12));
        button.setMinHeight(dp(60));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(2), dp(4), dp(2), dp(4));
        button.setLayoutParams(p);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /**
     * Converts density-independent units to pixels and rounds the result, so dp(12) at density 2.0
     * gives 24.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
