/*
 * Tests the rules under the console in plain JUnit, with no Android runtime: a DemoEngine called
 * directly and LocalGcodeCheck.check on strings. Engine calls return their JSON reply
 * synchronously. A running program advances only when the test calls tick(), so no timing is
 * involved. The check returns ok, errors, warnings, segments, bounds, moves and a summary, and the
 * tests trace worked coordinates through them.
 */
package ru.renvavan.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the console's jobs: the demo lathe's guard and program run, and the G-code check. */
public class EngineRulesTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a fresh engine.
     */
    private final DemoEngine engine = new DemoEngine();

    private JSONObject command(String action) throws Exception {
        return engine.command(new JSONObject().put("action", action));
    }

    /**
     * The axes array is read by index: 0 is X and 2 is Z, matching the jog messages.
     */
    private static double position(JSONObject status, int axis) {
        return status.optJSONArray("axes").optJSONObject(axis).optDouble("position");
    }

    @Test
    public void emergencyStopRefusesGuardedActionsUntilReset() throws Exception {
        // During an emergency stop, jog, program loading and set_offset are refused, while
        // spindle_off and power_on still succeed; after the reset, set_offset works again.
        assertTrue(command("estop").optBoolean("ok"));
        JSONObject jog = engine.command(new JSONObject().put("action", "jog").put("axis", 0).put("step", 1));
        assertFalse(jog.optBoolean("ok"));
        assertEquals("Аварийный стоп нажат. Сначала снимите его.", jog.optString("error"));
        assertFalse(engine.loadProgram("sample-lathe.ngc").optBoolean("ok"));
        assertTrue(command("spindle_off").optBoolean("ok"));
        assertTrue(command("power_on").optBoolean("ok"));
        assertFalse(command("set_offset").optBoolean("ok"));

        assertTrue(command("estop_reset").optBoolean("ok"));
        assertEquals("ВКЛЮЧЕНО", engine.status().optString("state"));
        assertTrue(command("set_offset").optBoolean("ok"));
        // An unknown action is reported with its name.
        assertEquals("Неизвестная команда: fly", command("fly").optString("error"));
    }

    @Test
    public void jogRejectsBadAxisOrDirection() throws Exception {
        // Axis 3 is outside X, Y and Z, and direction 0 is refused.
        assertFalse(engine.command(new JSONObject().put("action", "jog").put("axis", 3).put("direction", 1)).optBoolean("ok"));
        assertFalse(engine.command(new JSONObject().put("action", "jog").put("axis", 0).put("direction", 0)).optBoolean("ok"));
        JSONObject ok = engine.command(new JSONObject().put("action", "jog").put("axis", 2).put("direction", -1).put("step", -0.25));
        // The message gives the axis index and the signed distance to three decimals.
        assertEquals("Ход по оси 2: -0.250 мм", ok.optString("message"));
    }

    @Test
    public void programRunsToItsEndWithInchAndIncrementalMoves() throws Exception {
        // Traced: G20 makes X1 equal 25.4 mm; G92 X0 does not change the reported X; G91 Z-1 twice
        // takes Z to -50.8; G4 P2 logs a two-second dwell; M2 ends the run.
        engine.saveProgram("PART.NC", "(t)\nG20 G0 X1\nG92 X0\nG91 G1 Z-1 F10\nZ-1\nG4 P2\nM3\nM2");
        assertTrue(engine.programs().optJSONArray("programs").toString().contains("\"PART.NC\""));
        // Running before any program is loaded is refused.
        assertFalse(command("program_run").optBoolean("ok"));
        assertTrue(engine.loadProgram("PART.NC").optBoolean("ok"));
        assertTrue(command("program_run").optBoolean("ok"));
        // At most 100 ticks, so a program that never ends fails the assertions instead of hanging
        // the test.
        for (int i = 0; i < 100 && "RUNNING".equals(engine.status().optJSONObject("program").optString("state")); i++) engine.tick();

        JSONObject status = engine.status();
        assertEquals("IDLE", status.optJSONObject("program").optString("state"));
        assertEquals("РУЧНОЙ", status.optString("mode"));
        assertEquals(25.4, position(status, 0), 1e-9);
        assertEquals(-50.8, position(status, 2), 1e-9);
        String log = status.optJSONArray("demo_log").toString();
        assertTrue(log, log.contains("выдержка 2.000 с"));
        assertTrue(log, log.contains("=== Программа завершена ==="));
        // Progress after the run, as the engine counts it.
        assertEquals(7, status.optInt("demo_progress"));
    }

    @Test
    public void emergencyStopInterruptsARunningProgram() throws Exception {
        // One tick starts the run; the emergency stop then ends it, turns the spindle off and logs
        // the interruption.
        engine.loadProgram("demo-face.ngc");
        command("program_run");
        engine.tick();
        command("estop");
        JSONObject status = engine.status();
        assertEquals("IDLE", status.optJSONObject("program").optString("state"));
        assertFalse(status.optJSONObject("spindle").optBoolean("on"));
        assertTrue(status.optJSONArray("demo_log").toString().contains("программа прервана"));
    }

    @Test
    public void checkSamplesArcsFromRadiusAndCentre() {
        // G2 R5 from X0 to X10 has a chord equal to the diameter, so it is a half circle; it is
        // sampled as 25 points, the last at X10.
        JSONObject result = LocalGcodeCheck.check("G0 X0 Z0\nG2 X10 Z0 R5 F50\nG3 X20 Z0 I5 K0\nM30");
        assertTrue(result.optBoolean("ok"));
        JSONArray segments = result.optJSONArray("segments");
        assertEquals(3, segments.length());
        JSONArray arc = segments.optJSONObject(1).optJSONArray("pts");
        assertEquals(25, arc.length());
        assertEquals(10, arc.optJSONArray(24).optDouble(0), 1e-9);
        // The G2 half circle from X0 to X10 bulges to Z+5 and the G3 one to Z-5.
        JSONObject bounds = result.optJSONObject("bounds");
        assertEquals(5, bounds.optDouble("zmax"), 1e-9);
        assertEquals(-5, bounds.optDouble("zmin"), 1e-9);
        assertEquals(20, bounds.optDouble("xmax"), 1e-9);

        // An offset left out is zero, so I alone or K alone places the centre.
        JSONObject oneOffset = LocalGcodeCheck.check("G0 X20 Z0\nG3 X30 Z0 I5\nG2 X30 Z4 K2\nM30");
        // G2 from (30,0) to (30,4) with K2 has its centre at (30,2) and radius 2; the middle
        // sample, index 12, is at (28,2).
        assertEquals("Ошибок нет. Переходов: 3. Программа готова к запуску.", oneOffset.optString("summary"));
        JSONArray kArc = oneOffset.optJSONArray("segments").optJSONObject(2).optJSONArray("pts");
        assertEquals(28, kArc.optJSONArray(12).optDouble(0), 1e-9);
        assertEquals(2, kArc.optJSONArray(12).optDouble(1), 1e-9);
    }

    @Test
    public void checkFollowsUnitsAndIncrementalMode() {
        // Traced: G0 to (25.4, 25.4); incremental G1 X1 Z-2 in inches to (50.8, -25.4); after G21,
        // X3 is 3 mm incremental, giving (53.8, -25.4).
        JSONObject result = LocalGcodeCheck.check("G20 G90 G0 X1 Z1\nG91 G1 X1 Z-2 F5\nG21 X3\nM2");
        JSONArray last = result.optJSONArray("segments").optJSONObject(2).optJSONArray("pts");
        assertEquals(50.8, last.optJSONArray(0).optDouble(0), 1e-9);
        assertEquals(53.8, last.optJSONArray(1).optDouble(0), 1e-9);
        assertEquals(-25.4, last.optJSONArray(1).optDouble(1), 1e-9);
        assertEquals(3, result.optInt("moves"));
    }

    @Test
    public void checkReportsErrorsAndWarningsByLine() {
        // Errors come out in line order as exact objects; the five warnings named here are checked
        // with contains, and the summary counts all six.
        JSONObject result = LocalGcodeCheck.check("G17\nM3\nG1 X5 @\nS-10\nG33 X1\nG2 X1 R3");
        assertFalse(result.optBoolean("ok"));
        assertEquals("[{\"line\":3,\"text\":\"Не удалось разобрать: «@»\"},"
                + "{\"line\":4,\"text\":\"Отрицательные обороты S\"},"
                + "{\"line\":6,\"text\":\"Радиус R: совпадающие точки\"}]", result.optJSONArray("errors").toString());
        String warnings = result.optJSONArray("warnings").toString();
        assertTrue(warnings, warnings.contains("{\"line\":1,\"text\":\"Плоскость XY — траектория XZ может быть неверной\"}"));
        assertTrue(warnings, warnings.contains("{\"line\":2,\"text\":\"M3 без S — обороты не заданы\"}"));
        assertTrue(warnings, warnings.contains("{\"line\":3,\"text\":\"G1 без подачи F\"}"));
        assertTrue(warnings, warnings.contains("{\"line\":5,\"text\":\"G33 не просимулирован\"}"));
        assertTrue(warnings, warnings.contains("{\"line\":6,\"text\":\"В конце программы нет M2 или M30\"}"));
        assertEquals("Ошибок: 3. Предупреждений: 6. Переходов: 2. Программу запускать нельзя.", result.optString("summary"));
    }

    @Test
    public void checkWithoutMovesWarns() {
        // A dwell, G92 and G28 are not counted as moves, so the check passes with a warning, and
        // the summary drops the ready-to-run sentence.
        JSONObject result = LocalGcodeCheck.check("(only a comment)\nG4 P1 X2\nG92 X0 Z0\nG28 X0\nM2");
        assertTrue(result.optBoolean("ok"));
        assertTrue(result.optJSONArray("warnings").toString().contains("Движений не найдено"));
        assertEquals("Ошибок нет. Предупреждений: 1. Переходов: 0.", result.optString("summary"));
    }
}
