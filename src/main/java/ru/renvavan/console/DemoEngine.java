/*
 * Simulates a lathe controller in memory for a console bridge. command() applies JSON actions to
 * shared state (estop, power state, mode, XYZ position, spindle, feed override), and status()
 * reports that state as JSON. A program's text is picked by loadProgram() and parsed into
 * operations only when program_run is issued. Repeated tick() calls then consume those operations,
 * interpolating moves over several ticks and logging each line to a 12-entry journal. Entry points
 * that touch shared state are synchronized on the engine, so a tick and a command never interleave
 * mid-way. selftest() drives command() through a fixed sequence and tallies the replies.
 */
package ru.renvavan.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Демо-двигатель: имитация работы токарного станка БЕЗ реального станка.
 */
class DemoEngine {

    /**
     * Names offered by programs() and accepted by loadProgram(); saveProgram() appends new names,
     * so built-ins come first, then saves in the order they were made.
     */
    private final List<String> programs = new ArrayList<>(
            Arrays.asList("sample-lathe.ngc", "demo-face.ngc"));
    /**
     * Saved program text keyed by full file name; textFor() checks it before the built-in texts,
     * so saving under a built-in name replaces its content.
     */
    private final Map<String, String> customPrograms = new HashMap<>();
    /**
     * Journal shown in status() as demo_log; addLog() keeps only the newest 12 entries, and both
     * program_run and loadProgram() clear it.
     */
    private final ArrayDeque<String> log = new ArrayDeque<>();
    /**
     * Operations parsed from programText by parseProgram(); opIndex points at the one tick() is
     * working on.
     */
    private final List<Op> ops = new ArrayList<>();

    private boolean estop = false;       // авария нажата (по умолчанию - отпущена)
    private int state = 4;               // EMC_TASK_STATE_ON
    private int mode = 1;                // EMC_TASK_MODE_MANUAL
    /**
     * X, Y, Z positions in mm; programs only move X (index 0) and Z (index 2), while jog can move
     * any of the three.
     */
    private final double[] pos = {0, 0, 0};
    private boolean spindleOn = false;
    private double rpm = 0;
    /**
     * Feed override factor, 0 to 5 inclusive; it is reported by status() but not used when
     * animating moves.
     */
    private double feedrate = 1.0;

    private String program = "";
    private String programText = "";
    private String programState = "IDLE";   // IDLE / RUNNING / PAUSED
    /**
     * Source line of the current operation, 1-based over raw lines including blank and comment
     * lines, as numbered in parseProgram().
     */
    private int line = 0;
    private int opIndex = 0;
    /**
     * animStep counts the ticks done on the current move out of animTotal; startNextOp() resets
     * both.
     */
    private int animStep = 0;
    private int animTotal = 1;
    /**
     * Endpoints of the current move in X and Z, captured when the move starts so interpolation
     * runs from where the tool was.
     */
    private double startX, startZ, targetX, targetZ;
    private String currentCommand = "";
    /**
     * Axis given to jog_start, or -1 when no continuous jog is active; jog_stop and program_stop
     * reset it.
     */
    private int continuousAxis = -1;

    /**
     * Fixed identification reply that touches no state, which is why it needs no lock.
     */
    JSONObject ping() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true); o.put("service", "linuxcnc-bridge");
            o.put("version", "1.0"); o.put("simulation", true);
        } catch (Exception e) { /* ignore */ }
        return o;
    }

    synchronized JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            // Estop takes precedence over the power state when choosing the label; any mode other
            // than 1 or 2 is reported as MDI.
            String s = estop ? "АВАРИЙНЫЙ СТОП" : (state == 4 ? "ВКЛЮЧЕНО" : "ВЫКЛЮЧЕНО");
            String m = (mode == 1) ? "РУЧНОЙ" : (mode == 2 ? "АВТО" : "MDI");
            o.put("ok", true); o.put("simulation", true);
            o.put("state", s); o.put("mode", m);
            o.put("estop", estop);
            o.put("enabled", !estop && state == 4);
            o.put("all_homed", true);
            JSONArray ax = new JSONArray();
            String[] L = {"X", "Y", "Z"};
            for (int i = 0; i < 3; i++) {
                JSONObject a = new JSONObject();
                a.put("letter", L[i]); a.put("index", i);
                // Rounded to three decimals, e.g. 12.34567 becomes 12.346; machine_position gets
                // the same value.
                a.put("position", Math.round(pos[i] * 1000.0) / 1000.0);
                a.put("machine_position", Math.round(pos[i] * 1000.0) / 1000.0);
                a.put("homed", true);
                a.put("min_limit", -100.0); a.put("max_limit", 100.0);
                ax.put(a);
            }
            o.put("axes", ax);
            JSONObject sp = new JSONObject();
            sp.put("speed", Math.round(rpm)); sp.put("direction", spindleOn ? 1 : 0);
            sp.put("on", spindleOn); o.put("spindle", sp);
            o.put("feedrate", feedrate);
            JSONObject pr = new JSONObject();
            pr.put("file", program); pr.put("line", line); pr.put("state", programState);
            o.put("program", pr);
            // The message is picked by priority: estop, then power off, then running, then paused,
            // otherwise the ready text.
            String msg = "Демо-режим. Готов к работе";
            if (estop) msg = "Аварийный стоп нажат";
            else if (state != 4) msg = "Станок выключен — снимите аварийный стоп и включите станок";
            else if ("RUNNING".equals(programState)) msg = "Демо: выполняется программа " + program;
            else if ("PAUSED".equals(programState)) msg = "Демо: пауза в программе " + program;
            o.put("message", msg);
            o.put("errors", new JSONArray());
            JSONArray dl = new JSONArray();
            for (String s2 : log) dl.put(s2);
            o.put("demo_log", dl);
            // demo_progress is the index of the operation in progress, so with 9 ops it runs 0 to
            // 8 during execution and equals 9 after the last.
            o.put("demo_progress", opIndex);
            o.put("demo_total", ops.size());
            o.put("demo_command", currentCommand);
        } catch (Exception e) { /* ignore */ }
        return o;
    }

    /**
     * Returns the refusal text when the machine is in estop or not powered on, or null when
     * commands may proceed; estop is checked first.
     */
    private String guardOn() {
        if (estop) return "Аварийный стоп нажат. Сначала снимите его.";
        if (state != 4) return "Станок выключен. Нажмите «Снять аварию / Включить».";
        return null;
    }

    synchronized JSONObject command(JSONObject body) {
        String action = body.optString("action", "");
        String guard = guardOn();
        // These actions bypass the guard so the operator can always stop things or recover while
        // the machine is off. power_on alone does not clear estop, so the guard keeps refusing
        // other actions until estop_reset.
        boolean uncond = "estop".equals(action) || "estop_reset".equals(action)
                || "power_on".equals(action) || "spindle_off".equals(action)
                || "program_stop".equals(action)
                || "jog_stop".equals(action) || "jog_hold".equals(action);
        if (!uncond && guard != null) return result(false, guard);

        try {
            switch (action) {
                case "estop":
                    // Leaving the on state makes every guarded command fail until estop_reset; the
                    // spindle flag clears but rpm keeps its value.
                    estop = true; state = 1; spindleOn = false;
                    // A running or paused program drops to IDLE, but ops and opIndex stay;
                    // program_run re-parses and restarts from the first op.
                    if ("RUNNING".equals(programState) || "PAUSED".equals(programState)) {
                        programState = "IDLE"; currentCommand = "";
                        addLog("!!! АВАРИЙНЫЙ СТОП — программа прервана");
                    }
                    addLog("Аварийный стоп нажат");
                    return result(true, "Аварийный стоп нажат");
                case "estop_reset":
                    estop = false; state = 4;
                    addLog("Авария снята, станок включён");
                    return result(true, "Авария сброшена, станок включён");
                case "power_on":
                    state = 4; addLog("Станок включён");
                    return result(true, "Станок включён");
                case "jog": {
                    int axis = body.optInt("axis", 0);
                    int dir = body.optInt("direction", 1);
                    // The sign of step is dropped and direction carries it, so direction 2 with
                    // step 0.1 moves +0.2 mm; step 0 or direction 0 is rejected.
                    double stepv = Math.abs(body.optDouble("step", 0.1));
                    if (axis < 0 || axis > 2 || dir == 0 || stepv <= 0)
                        return result(false, "Некорректные параметры хода");
                    mode = 1;
                    pos[axis] = pos[axis] + stepv * dir;
                    if ("RUNNING".equals(programState))
                        addLog("Внимание: ручной ход во время программы");
                    // Locale.US keeps the decimal point, e.g. axis 2, step 0.01, direction -1
                    // gives "-0.010".
                    return result(true, String.format(Locale.US,
                            "Ход по оси %d: %+.3f мм", axis, stepv * dir));
                }
                case "jog_start":
                    continuousAxis = body.optInt("axis", 0); mode = 1;
                    return result(true, "Непрерывный ход включён");
                case "jog_hold":
                    return result(true, "Ок");
                case "jog_stop":
                    continuousAxis = -1;
                    return result(true, "Ход остановлен");
                case "home": {
                    // Homing only logs, and positions stay as they are; axis defaults to -1,
                    // meaning all axes.
                    int axis = body.optInt("axis", -1); mode = 1;
                    addLog(axis >= 0 ? "Возврат в ноль: ось " + axis : "Возврат в ноль: все оси");
                    return result(true, axis >= 0 ? "Возврат в ноль: ось " + axis
                                                 : "Возврат в ноль: все оси");
                }
                case "set_offset": {
                    // Work zero: each flagged axis reads 0 from its current position on.
                    boolean x = body.optBoolean("x", false), z = body.optBoolean("z", false);
                    if (x) pos[0] = 0;
                    if (z) pos[2] = 0;
                    String axes = x && z ? "X и Z" : x ? "X" : z ? "Z" : "—";
                    addLog("Ноль детали (G54): " + axes);
                    return result(true, "Ноль детали задан: " + axes);
                }
                case "spindle_on":
                    // rpm defaults to 1000 and negatives are made positive; status() reports
                    // direction 1 whenever the spindle is on.
                    rpm = Math.abs(body.optInt("rpm", 1000));
                    spindleOn = true; mode = 1;
                    addLog("Шпиндель ВКЛ: " + rpm + " об/мин");
                    return result(true, "Шпиндель включён: " + rpm + " об/мин");
                case "spindle_off":
                    spindleOn = false; rpm = 0;
                    addLog("Шпиндель ВЫКЛ");
                    return result(true, "Шпиндель остановлен");
                case "mdi": {
                    String cmd = body.optString("text", "").trim();
                    if (cmd.isEmpty()) return result(false, "Пустая команда");
                    // MDI text is only logged; mode 3 makes status() report MDI.
                    mode = 3;
                    addLog("MDI: " + cmd);
                    return result(true, "Команда отправлена: " + cmd);
                }
                case "program_run":
                    // programText was fixed by loadProgram() and is parsed afresh on each run, so
                    // every run starts from the first operation.
                    if (program.isEmpty()) return result(false, "Сначала загрузите программу");
                    parseProgram(programText);
                    if (ops.isEmpty()) return result(false, "В программе нет выполняемых команд");
                    opIndex = 0; log.clear();
                    addLog("=== Запуск: " + program + " ===");
                    mode = 2; programState = "RUNNING"; line = 0;
                    // startNextOp() sets line and command for op 0 and, for a move, its endpoints,
                    // so the first tick() already animates.
                    startNextOp();
                    return result(true, "Программа запущена — следите за журналом emulation");
                case "program_pause":
                    // Pause and resume only switch between RUNNING and PAUSED; tick() does nothing
                    // while paused and later picks up at the same op and animation step.
                    if ("RUNNING".equals(programState)) {
                        programState = "PAUSED"; addLog("Пауза");
                    }
                    return result(true, "Пауза");
                case "program_resume":
                    if ("PAUSED".equals(programState)) {
                        programState = "RUNNING"; addLog("Продолжение");
                    }
                    return result(true, "Продолжение");
                case "program_stop":
                    if (!"IDLE".equals(programState)) addLog("Останов программы вручную");
                    programState = "IDLE"; currentCommand = ""; continuousAxis = -1;
                    return result(true, "Программа остановлена");
                case "feed_override": {
                    double v = body.optDouble("value", 1.0);
                    // Accepts 0 to 5 inclusive; the percentage cast truncates, so 0.5 logs 50% and
                    // 0.333 logs 33%.
                    if (v < 0 || v > 5) return result(false, "Значение вне диапазона");
                    feedrate = v;
                    int pc = (int) (v * 100);
                    addLog("Подача (override): " + pc + "%");
                    return result(true, "Подача: " + pc + "%");
                }
                default:
                    return result(false, "Неизвестная команда: " + action);
            }
        } catch (Exception e) {
            return result(false, "Ошибка: " + e.getMessage());
        }
    }

    /**
     * One simulation step, called repeatedly and acting only while RUNNING. A move spends
     * animTotal ticks interpolating plus one more tick to advance to the next op; any other op is
     * applied and advanced in a single tick.
     */
    synchronized void tick() {
        if (!"RUNNING".equals(programState)) return;
        if (ops.isEmpty()) { finish(); return; }
        Op o = ops.get(opIndex);
        if ("move".equals(o.kind)) {
            if (animStep < animTotal) {
                animStep++;
                // Linear interpolation from the captured start, e.g. start X0, target X20,
                // animTotal 10: after tick 3 X is 6.
                pos[0] = startX + (targetX - startX) * animStep / animTotal;
                pos[2] = startZ + (targetZ - startZ) * animStep / animTotal;
                if (animStep == animTotal) {
                    // The last step sets the exact target, so division rounding cannot leave the
                    // tool off the programmed point.
                    pos[0] = targetX; pos[2] = targetZ;
                    addLog("   → X=" + fmt(pos[0]) + "  Z=" + fmt(pos[2]));
                }
            } else {
                opIndex++;
                startNextOp();
            }
        } else {
            applyOp(o);
            opIndex++;
            startNextOp();
        }
    }

    /**
     * Prepares ops[opIndex], or finishes once the list is exhausted; only moves need setup, other
     * kinds are applied later by tick().
     */
    private void startNextOp() {
        if (opIndex >= ops.size()) { finish(); return; }
        Op o = ops.get(opIndex);
        line = o.line; currentCommand = o.text;
        if ("move".equals(o.kind)) {
            startX = pos[0]; startZ = pos[2];
            // An axis missing from the line keeps its current value, so "G1 Z-20" leaves X where
            // it is.
            targetX = o.hasX ? o.x : pos[0];
            targetZ = o.hasZ ? o.z : pos[2];
            animStep = 0;
            double span = Math.hypot(targetX - startX, targetZ - startZ);
            // Longer moves get more ticks. From X0 Z0 to X20 Z2 the span is about 20.1, giving
            // 10+3=13, capped at 10. A 1 mm move gets 0+3=3, the minimum.
            animTotal = Math.max(3, Math.min(10, (int) (span / 2.0) + 3));
            String w = o.rapid ? "быстрый ход G0" : "рабочая подача F=" + fmt(o.feed);
            addLog("Строка " + o.line + ": " + o.text + "  [" + w + "]");
        }
    }

    /**
     * Applies a non-move operation at once and logs it; spindle-on takes the rpm captured at parse
     * time.
     */
    private void applyOp(Op o) {
        if ("spindle".equals(o.kind)) {
            if (o.on) {
                rpm = o.rpm; spindleOn = true;
                addLog("Строка " + o.line + ": " + o.text
                        + "  → шпиндель ВКЛ, " + (int) rpm + " об/мин");
            } else {
                spindleOn = false; rpm = 0;
                addLog("Строка " + o.line + ": " + o.text + "  → шпиндель ВЫКЛ");
            }
        } else if ("dwell".equals(o.kind)) {
            addLog("Строка " + o.line + ": " + o.text + "  → выдержка " + fmt(o.seconds) + " с");
        } else if ("end".equals(o.kind)) {
            addLog("Строка " + o.line + ": " + o.text + "  → конец программы");
        } else {
            // Notes are labelled by the first of these G words found anywhere in the text, checked
            // in this order, else a generic label.
            String what = o.text.contains("G96") ? "постоянная скорость резания"
                : o.text.contains("G97") ? "постоянные обороты"
                : o.text.contains("G50") ? "ограничение оборотов"
                : o.text.contains("G18") ? "плоскость XZ" : "Выполнено";
            addLog("Строка " + o.line + ": " + o.text + "  → " + what);
        }
    }

    /**
     * Ending returns to manual mode and leaves position and spindle state as they were.
     */
    private void finish() {
        programState = "IDLE"; mode = 1; currentCommand = "";
        addLog("=== Программа завершена ===");
    }

    /**
     * Bounded journal: with 12 entries, adding a 13th drops the oldest.
     */
    private void addLog(String s) {
        log.addLast(s);
        while (log.size() > 12) log.removeFirst();
    }

    /**
     * Three decimals with a dot separator, whatever the default locale.
     */
    private static String fmt(double v) { return String.format(Locale.US, "%.3f", v); }

    // ───────────────────── парсинг G-кода ─────────────────────

    private static final class Op {
        /**
         * kind is note, move, spindle, dwell or end; note is the fallback for lines that only
         * change modal state or carry unhandled words.
         */
        String kind = "note"; int line; String text = "";
        double x, z, feed, seconds; boolean hasX, hasZ, rapid, on; int rpm;
    }

    /**
     * Turns program text into ops, one per line with at least one letter-number word. Motion mode,
     * feed, absolute/incremental and inch/mm scale are modal and carry from line to line.
     */
    private void parseProgram(String text) {
        ops.clear();
        // A word is a letter, optional spaces and a signed decimal such as X-20, Z.5 or F80;
        // anything else on the line is ignored.
        Pattern tok = Pattern.compile("([A-Za-z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");
        // All line-ending styles are normalised so that i+1 matches the line number an editor
        // shows.
        String[] raw = str(text).replace("\r\n", "\n").replace("\r", "\n").split("\n");
        int motion = 0; double feed = 0; boolean abs = true; double scale = 1.0;
        double px = pos[0], pz = pos[2];
        for (int i = 0; i < raw.length; i++) {
            String ln = raw[i].trim();
            // Whole-line comments and % marks are skipped but still count toward line numbers.
            if (ln.isEmpty() || ln.startsWith("%") || ln.startsWith(";")) continue;
            // Parenthesised comments are blanked before tokenising, so the title line of the
            // built-in texts yields no words and is skipped.
            ln = ln.replaceAll("\\([^)]*\\)", " ");
            int sc = ln.indexOf(';'); if (sc >= 0) ln = ln.substring(0, sc).trim();
            if (ln.isEmpty()) continue;

            Map<Character, Double> words = new HashMap<>();
            List<Integer> gs = new ArrayList<>(); List<Integer> ms = new ArrayList<>();
            Matcher m = tok.matcher(ln);
            while (m.find()) {
                char letter = Character.toUpperCase(m.group(1).charAt(0));
                double value;
                try { value = Double.parseDouble(m.group(2)); } catch (Exception e) { continue; }
                // G and M codes are truncated to integers, so G1.5 counts as G1; a repeated other
                // letter keeps its last value.
                if (letter == 'G') gs.add((int) value);
                else if (letter == 'M') ms.add((int) value);
                else words.put(letter, value);
            }
            if (gs.isEmpty() && ms.isEmpty() && words.isEmpty()) continue;
            boolean noMove = false;
            for (int g : gs) {
                // Only G0 to G3 set the motion mode, and only G0 and G1 produce moves, so after G2
                // or G3 lines become notes.
                if (g >= 0 && g <= 3) motion = g;
                else if (g == 20) scale = 25.4;
                else if (g == 21) scale = 1.0;
                else if (g == 90) abs = true;
                else if (g == 91) abs = false;
                // Coordinate-set and return-home lines carry X/Z words that are no tool move.
                else if (g == 10 || g == 28 || g == 30 || g == 92) noMove = true;
            }
            if (words.containsKey('F')) feed = words.get('F');
            // op.feed holds the modal feed, so a G1 without F reports the last F seen.
            Op op = new Op(); op.line = i + 1; op.text = ln; op.feed = feed;
            if (gs.contains(4)) { op.kind = "dwell";
                // Dwell time comes from P, defaulting to 1 second.
                op.seconds = words.containsKey('P') ? words.get('P') : 1.0;
            } else if (ms.contains(3) || ms.contains(4)) { op.kind = "spindle";
                // M3 or M4 without S uses the engine's rpm at parse time.
                op.on = true; op.rpm = (int) (words.containsKey('S') ? words.get('S') : rpm);
            } else if (ms.contains(5)) { op.kind = "spindle"; op.on = false;
            } else if ((motion == 0 || motion == 1) && !noMove) {
                if (words.containsKey('X') || words.containsKey('Z')) { op.kind = "move";
                    op.rapid = motion == 0;
                    if (words.containsKey('X')) { op.hasX = true;
                        // Inch mode multiplies by 25.4, so X1 after G20 targets 25.4 mm;
                        // incremental values are added to the previous target, starting from pos
                        // as it stands when parsing runs.
                        op.x = abs ? words.get('X') * scale : px + words.get('X') * scale; px = op.x; }
                    if (words.containsKey('Z')) { op.hasZ = true;
                        op.z = abs ? words.get('Z') * scale : pz + words.get('Z') * scale; pz = op.z; }
                }
            }
            // M2 or M30 makes any line an end op, even one that also carries a move.
            if (ms.contains(2) || ms.contains(30)) op.kind = "end";
            ops.add(op);
        }
    }

    // ───────────────────── программы ─────────────

    synchronized JSONObject programs() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            JSONArray a = new JSONArray();
            for (String p : programs) a.put(p);
            o.put("programs", a);
            o.put("dir", "демо");
        } catch (Exception e) { /* ignore */ }
        return o;
    }

    /**
     * Only listed names load, and only while powered on without estop; loading resets the run
     * state and clears the journal and parsed ops.
     */
    synchronized JSONObject loadProgram(String name) {
        if (name == null || !programs.contains(name))
            return result(false, "Программа не найдена");
        String guard = guardOn();
        if (guard != null) return result(false, guard);
        program = name; programText = textFor(name);
        line = 0; programState = "IDLE"; currentCommand = ""; ops.clear(); opIndex = 0; log.clear();
        addLog("Загружена программа: " + name);
        return result(true, "Программа загружена: " + name);
    }

    synchronized JSONObject saveProgram(String name, String content) {
        if (name == null || name.trim().isEmpty()) return result(false, "Не задано имя программы");
        String n = name.trim();
        // Names without .ngc or .nc get .ngc, so "part" is saved as "part.ngc"; the check ignores
        // case, so "PART.NC" is kept as is.
        if (!n.toLowerCase().endsWith(".ngc") && !n.toLowerCase().endsWith(".nc")) n = n + ".ngc";
        if (!programs.contains(n)) programs.add(n);
        // null content is stored as empty text; the loaded programText is not updated, so the new
        // content runs only after another loadProgram().
        customPrograms.put(n, content == null ? "" : content);
        addLog("Программа сохранена в демо: " + n);
        return result(true, "Программа сохранена: " + n);
    }

    /**
     * Any name not saved and not demo-face.ngc falls through to the step-turning text, which is
     * what sample-lathe.ngc returns.
     */
    private String textFor(String name) {
        if (customPrograms.containsKey(name)) return customPrograms.get(name);
        if ("demo-face.ngc".equals(name))
            return "(ДЕМО: Торцовка заготовки)\nG21 G18 G90\nM3 S800\nG0 X45 Z2\nG1 Z0 F80\nG1 X10 F60\nG0 X0 Z2\nM5\nM2\n";
        return "(ДЕМО: Точение ступеньки)\nG21 G18 G90\nM3 S1000\nG0 X20 Z2\nG1 Z-20 F100\nG1 X30 Z-30 F80\nG0 X40 Z2\nM5\nM2\n";
    }

    /**
     * Checks the supplied text or, when it is empty, a listed program by name, defaulting to
     * sample-lathe.ngc; the reply from LocalGcodeCheck.check gets a source tag.
     */
    synchronized JSONObject gcodeCheck(JSONObject body) {
        String text = body.optString("text", "");
        if (text.isEmpty()) {
            String n = body.optString("name", "sample-lathe.ngc");
            if (!programs.contains(n)) return result(false, "Программа не найдена");
            text = textFor(n);
        }
        JSONObject r = LocalGcodeCheck.check(text);
        try { r.put("source", "демо-режим"); } catch (Exception e) { /* ignore */ }
        return r;
    }

    // ───────────────────── самопроверка управления ─────────────────────

    JSONObject selftest() {
        // Order matters: estop then estop_reset leaves the machine on so guarded steps pass, and
        // pause, resume and stop act on the run started by program_run.
        String[][] steps = {
            {"estop", "Аварийный стоп"},
            {"estop_reset", "Снятие аварии и включение"},
            {"home", "Возврат в ноль (все оси)"},
            {"jog", "Ход по X +0.1 мм"},
            {"jog", "Ход по Z -0.01 мм"},
            {"jog_start", "Непрерывный ход"},
            {"jog_stop", "Останов хода"},
            {"spindle_on", "Шпиндель ВКЛ"},
            {"spindle_off", "Шпиндель ВЫКЛ"},
            {"feed_override", "Подача 50%"},
            {"program_run", "Запуск программы"},
            {"program_pause", "Пауза"},
            {"program_resume", "Продолжить"},
            {"program_stop", "Останов программы"},
            {"mdi", "MDI-команда"},
        };
        JSONArray rows = new JSONArray();
        try {
            // Loads a program so that program_run has one; its own reply is not counted.
            loadProgram("sample-lathe.ngc");
            int okCount = 0;
            for (String[] st : steps) {
                JSONObject body = new JSONObject();
                String a = st[0].trim();
                body.put("action", a);
                if ("jog".equals(a) && "Ход по X +0.1 мм".equals(st[1])) {
                    body.put("axis", 0); body.put("direction", 1); body.put("step", 0.1);
                } else if ("jog".equals(a)) {
                    body.put("axis", 2); body.put("direction", -1); body.put("step", 0.01);
                } else if ("spindle_on".equals(a)) body.put("rpm", 1000);
                else if ("feed_override".equals(a)) body.put("value", 0.5);
                else if ("mdi".equals(a)) body.put("text", "G0 X10");
                else if ("jog_start".equals(a)) { body.put("axis", 0); body.put("direction", 1); body.put("velocity", 10); }
                // Goes through the normal command path, so the self-test changes real engine
                // state; the last step leaves mode 3, and feed override stays at 0.5.
                JSONObject resp = command(body);
                boolean ok = resp.optBoolean("ok", false);
                if (ok) okCount++;
                JSONObject r = new JSONObject();
                r.put("name", st[1]); r.put("ok", ok);
                // Success replies carry "message" and failures "error", so detail falls back to
                // the error text.
                r.put("detail", resp.optString("message", resp.optString("error", "")));
                rows.put(r);
            }
            JSONObject out = new JSONObject();
            // Overall ok only when all 15 steps succeed; final_state is a fixed label, not read
            // from the engine.
            out.put("ok", okCount == steps.length);
            out.put("results", rows);
            out.put("summary", String.format(Locale.US,
                    "Проверено режимов: %d. Успешно: %d. Ошибок: %d.",
                    steps.length, okCount, steps.length - okCount));
            out.put("final_state", "ВКЛЮЧЕНО");
            return out;
        } catch (Exception e) {
            return result(false, "Ошибка самопроверки: " + e.getMessage());
        }
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /**
     * Failures use the error key instead of message, which selftest() relies on when building each
     * detail.
     */
    private JSONObject result(boolean ok, String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", ok); o.put(ok ? "message" : "error", msg); } catch (Exception e) { /* ignore */ }
        return o;
    }
}
