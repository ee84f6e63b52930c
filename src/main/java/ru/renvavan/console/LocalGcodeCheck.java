/*
 * Checks a block of lathe G-code line by line, collecting errors and warnings and simulating the
 * tool path in the XZ plane. check carries modal state from line to line: units, absolute or
 * incremental mode, the current motion code, feed and tool position. Each G0/G1 move becomes a
 * two-point segment through addSegment, and each G2/G3 arc is sampled into 25 points. After the
 * loop, bounds are taken from every segment point and a summary is built. error and warning write
 * the same {line, text} object, so a warning differs only in which array it goes into.
 */
package ru.renvavan.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight local G-code validator and XZ path simulator.
 * It is intentionally small and only understands common lathe-style motion codes.
 */
class LocalGcodeCheck {
    /**
     * Captures one letter and a signed decimal, with optional spaces between them, e.g. "X-12.5",
     * "z .5" or "F100".
     */
    private static final Pattern WORD = Pattern.compile("([A-Za-z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");
    /**
     * G codes in this set pass without a "not simulated" warning even when the loop below ignores
     * them; 17 is listed here but still warns through its own branch.
     */
    private static final Set<Integer> KNOWN_G = new HashSet<>(Arrays.asList(
            0,1,2,3,4,17,18,19,20,21,28,43,49,54,55,56,57,58,59,90,91,92,93,94,95,96,97,98,99
    ));

    static JSONObject check(String source) {
        JSONArray errors = new JSONArray();
        JSONArray warnings = new JSONArray();
        JSONArray segments = new JSONArray();
        // CRLF and lone CR are normalised first, so every message's line number is the array index
        // plus one; null input becomes one empty line.
        String[] lines = toText(source).replace("\r\n", "\n").replace("\r", "\n").split("\n");
        // unit multiplies X, Z, I, K and R, so X1 after G20 is treated as 25.4 and later G21
        // restores 1.
        double unit = 1.0;
        boolean absolute = true;
        int motion = 0;
        // The simulated tool starts at the origin, and bounds start at zero, so the reported box
        // always contains the origin.
        double px = 0, pz = 0;
        double xMin = 0, xMax = 0, zMin = 0, zMax = 0;
        double feed = 0;
        int moveCount = 0;
        boolean finished = false;

        for (int ln = 0; ln < lines.length; ln++) {
            String raw = lines[ln].trim();
            if (raw.isEmpty() || raw.startsWith("%") || raw.startsWith(";")) continue;
            // Parenthesised comments become a space rather than nothing so that words on either
            // side do not merge.
            String text = raw.replaceAll("\\([^)]*\\)", " ");
            int semi = text.indexOf(';');
            if (semi >= 0) text = text.substring(0, semi).trim();
            if (text.isEmpty()) continue;

            Matcher words = WORD.matcher(text);
            // Whatever the word pattern cannot consume is reported, e.g. "G1 X10 @" leaves "@",
            // yet the line is still processed.
            String leftover = words.replaceAll(" ").trim();
            if (!leftover.isEmpty()) error(errors, ln+1, "Не удалось разобрать: «" + leftover + "»");

            Map<Character, Double> vals = new HashMap<>();
            List<Double> gCodes = new ArrayList<>();
            List<Double> mCodes = new ArrayList<>();
            // A fresh matcher scans the line again from its start.
            words = WORD.matcher(text);
            while (words.find()) {
                char letter = Character.toUpperCase(words.group(1).charAt(0));
                double value;
                try { value = Double.parseDouble(words.group(2)); }
                catch (Exception e) { error(errors, ln+1, "Неверное число после «" + letter + "»"); continue; }
                if (letter == 'G') gCodes.add(value);
                else if (letter == 'M') mCodes.add(value);
                else {
                    // A repeated letter is reported, and the later value wins because put
                    // overwrites.
                    if (vals.containsKey(letter)) error(errors, ln+1, "Слово «" + letter + "» повторяется");
                    vals.put(letter, value);
                }
            }
            // Lines holding no words leave every piece of modal state untouched.
            if (gCodes.isEmpty() && mCodes.isEmpty() && vals.isEmpty()) continue;

            boolean noMove = false;
            for (double g0 : gCodes) {
                // Fractional G codes are truncated, so G1.5 acts as G1.
                int g = (int)g0;
                // Dwell, coordinate-set and return-home lines carry X/Z words that are no tool move.
                if (g == 4 || g == 10 || g == 28 || g == 30 || g == 92) noMove = true;
                // motion is modal and persists across later lines until another G0–G3 appears.
                if (g >= 0 && g <= 3) motion = g;
                else if (g == 20) unit = 25.4;
                else if (g == 21) unit = 1.0;
                else if (g == 90) absolute = true;
                else if (g == 91) absolute = false;
                else if (g == 17) warning(warnings, ln+1, "Плоскость XY — траектория XZ может быть неверной");
                else if (!KNOWN_G.contains(g)) warning(warnings, ln+1, "G" + g + " не просимулирован");
            }
            for (double m0 : mCodes) {
                int m = (int)m0;
                // M2 or M30 anywhere sets finished, but lines after it are still checked and
                // simulated.
                if (m == 30 || m == 2) finished = true;
                else if ((m == 3 || m == 4) && !vals.containsKey('S')) warning(warnings, ln+1, "M" + m + " без S — обороты не заданы");
            }
            if (vals.containsKey('F')) feed = vals.get('F');
            if (vals.containsKey('S') && vals.get('S') < 0) error(errors, ln+1, "Отрицательные обороты S");

            Double vx = vals.get('X'), vz = vals.get('Z');
            boolean positioned = !noMove && (vx != null || vz != null);
            // An absent axis keeps its current coordinate; incremental mode adds, e.g. px=10 with
            // G91 X-2 gives nx=8.
            double nx = vx == null ? px : absolute ? vx*unit : px + vx*unit;
            double nz = vz == null ? pz : absolute ? vz*unit : pz + vz*unit;
            if (motion == 0 || motion == 1) {
                if (positioned) {
                    if (motion == 1 && feed <= 0) warning(warnings, ln+1, "G1 без подачи F");
                    // The segment is recorded from the old position before px/pz advance.
                    addSegment(segments, motion == 0 ? "rapid" : "feed", px, pz, nx, nz, ln+1, text);
                    px = nx; pz = nz; moveCount++;
                }
            } else if (motion == 2 || motion == 3) {
                if (positioned) {
                    Double ii = vals.get('I'), kk = vals.get('K'), rr = vals.get('R');
                    double cx, cz;
                    // Centre either from the I/K offsets, an absent one being zero, or from the radius R; on error the position stays unchanged
                    if (ii != null || kk != null) { cx = (ii == null ? 0 : ii)*unit + px; cz = (kk == null ? 0 : kk)*unit + pz; }
                    else if (rr != null) {
                        // With R, the centre lies on the perpendicular bisector of the chord at
                        // distance h from the midpoint; the Math.max clamp puts it on the midpoint
                        // when R is shorter than half the chord. Example: (0,0) to (10,0) with R5
                        // gives dist 10, h 0, centre (5,0).
                        double mx = (px+nx)/2, mz = (pz+nz)/2, dx = nx-px, dz = nz-pz;
                        double dist = Math.hypot(dx, dz);
                        double radius = Math.abs(rr*unit);
                        double h = Math.sqrt(Math.max(0, radius*radius - dist*dist/4));
                        // Coincident endpoints leave no chord direction; continue skips the
                        // segment and leaves the position unchanged.
                        if (dist < 1e-9) { error(errors, ln+1, "Радиус R: совпадающие точки"); continue; }
                        int tangent = motion == 2 ? -1 : 1;
                        // A negative R moves the centre to the other side of the chord, which
                        // chooses the longer arc.
                        int largeSign = rr >= 0 ? 1 : -1;
                        // (ox,oz) is the chord's unit normal, the chord direction rotated a
                        // quarter turn counterclockwise.
                        double ox = -dz/dist, oz = dx/dist; tangent *= largeSign;
                        cx = mx + tangent*h*ox; cz = mz + tangent*h*oz;
                    } else { error(errors, ln+1, "Дуга G" + motion + " требует I/K или R"); continue; }
                    boolean cw = motion == 2;
                    double a0 = Math.atan2(pz-cz, px-cx);
                    double a1 = Math.atan2(nz-cz, nx-cx);
                    // The end angle is unwrapped so the sweep always decreases for G2 and
                    // increases for G3; equal angles give a full circle.
                    if (cw) while (a1 >= a0) a1 -= Math.PI*2; else while (a1 <= a0) a1 += Math.PI*2;
                    // The radius is measured from the start point, so an end point off that circle
                    // is not reached exactly.
                    double r = Math.hypot(px-cx, pz-cz);
                    JSONArray pts = new JSONArray();
                    int segCount = 24;
                    // Twenty-four equal angular steps give 25 points, both endpoints included.
                    for (int i = 0; i <= segCount; i++) {
                        double a = (a1-a0)*i/segCount + a0;
                        JSONArray p = new JSONArray(); try { p.put(cx + r*Math.cos(a)); p.put(cz + r*Math.sin(a)); } catch (Exception e) {}
                        pts.put(p);
                    }
                    JSONObject seg = new JSONObject(); try { 
                        seg.put("t", "arc"); seg.put("pts", pts); seg.put("line", ln+1); seg.put("g", text); 
                    } catch (Exception e) {}
                    segments.put(seg);
                    px = nx; pz = nz; moveCount++;
                }
            }
        }
        // End-of-program warnings use the last line number.
        if (!finished) warning(warnings, lines.length, "В конце программы нет M2 или M30");
        if (moveCount == 0 && errors.length()==0) warning(warnings, lines.length, "Движений не найдено");
        // Bounds cover every stored point, sampled arc points included, so arc bulges count.
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.optJSONObject(i);
            JSONArray pts = s.optJSONArray("pts");
            if (pts == null) continue;
            for (int j = 0; j < pts.length(); j++) {
                JSONArray p = pts.optJSONArray(j);
                if (p == null) continue;
                xMin = Math.min(xMin, p.optDouble(0,0)); xMax = Math.max(xMax, p.optDouble(0,0));
                zMin = Math.min(zMin, p.optDouble(1,0)); zMax = Math.max(zMax, p.optDouble(1,0));
            }
        }
        JSONObject bounds = new JSONObject(); try { bounds.put("xmin", xMin); bounds.put("xmax", xMax); bounds.put("zmin", zMin); bounds.put("zmax", zMax); } catch (Exception e) {}
        // Warnings never affect ok; only errors do.
        boolean ok = errors.length()==0;
        String summary = ok
            ? (warnings.length()>0 ? String.format(Locale.US, "Ошибок нет. Предупреждений: %d. Переходов: %d.", warnings.length(), moveCount) : String.format(Locale.US, "Ошибок нет. Переходов: %d. Программа готова к запуску.", moveCount))
            : String.format(Locale.US, "Ошибок: %d. Предупреждений: %d. Переходов: %d. Программу запускать нельзя.", errors.length(), warnings.length(), moveCount);
        JSONObject out = new JSONObject();
        try { out.put("ok", ok); out.put("errors", errors); out.put("warnings", warnings); out.put("segments", segments); out.put("bounds", bounds); out.put("lines", lines.length); out.put("moves", moveCount); out.put("summary", summary); } catch (Exception e) {}
        return out;
    }

    private static void addSegment(JSONArray out, String type, double x1, double z1, double x2, double z2, int line, String raw) {
        JSONArray pts = new JSONArray();
        JSONArray a = new JSONArray(); JSONArray b = new JSONArray();
        try { a.put(x1); a.put(z1); b.put(x2); b.put(z2); } catch (Exception e) {}
        pts.put(a); pts.put(b);
        JSONObject s = new JSONObject(); try { s.put("t", type); s.put("pts", pts); s.put("line", line); s.put("g", raw); } catch (Exception e) {}
        out.put(s);
    }
    private static void error(JSONArray arr, int line, String msg){ JSONObject o = new JSONObject(); try { o.put("line", line); o.put("text", msg); } catch (Exception e) {} arr.put(o); }
    /**
     * Same object shape as error; the caller's choice of array distinguishes it.
     */
    private static void warning(JSONArray arr, int line, String msg){ error(arr, line, msg); }
    private static String toText(Object v){ return v == null ? "" : String.valueOf(v); }
}
