/*
 * Drives the console's connected features end to end under Robolectric, against a BridgeStub HTTP
 * server on the loopback address. That server has a DemoEngine behind it and requires the access
 * code "secret". Each test gets a fresh server and a freshly launched activity. It types into
 * fields found by hint, clicks buttons found by text, then waits with awaitText or await, because
 * the console's requests and the engine's ticks run on other threads. Some tests reach past the UI
 * through bridge.engine to change or read lathe state directly. Others read SharedPreferences or
 * private PathView fields to check what the console saved or drew.
 */
package ru.renvavan.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The console's connected jobs, against the bridge stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Port 0 in start() lets the server pick any free port, so tests never clash on a fixed one;
     * each test gets a new engine starting from its initial state.
     */
    private BridgeStub bridge;
    private Screen screen;

    @Before
    public void start() throws Exception {
        bridge = new BridgeStub(0, "secret");
        screen = Screen.launch();
    }

    @After
    public void stop() {
        // The activity is torn down before the server stops.
        screen.close();
        bridge.stop();
    }

    private void connect() {
        screen.type("Адрес ПК", "127.0.0.1:" + bridge.port() + "/");
        screen.type("Код доступа", "secret");
        screen.click("Подключиться");
        // An empty part only waits for a text with this prefix to exist; the coordinates wait that
        // follows means a status reply has been shown, not just the connection.
        screen.awaitText("Подключено: ", "");
        screen.awaitText("Координаты: ", "мм");
    }

    /** Clicks − or + in the jog row labelled with the axis letter. */
    private void jogClick(String letter, String sign) {
        // A jog row is found by shape: a LinearLayout with exactly three children, an axis-letter
        // TextView first, then the − button at index 1 and the + button at index 2.
        for (android.view.View v : screen.views()) {
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 3) {
                LinearLayout row = (LinearLayout) v;
                if (row.getChildAt(0) instanceof TextView && letter.contentEquals(((TextView) row.getChildAt(0)).getText())) {
                    // Any sign other than the exact minus-sign character the tests pass selects
                    // the + button, so an ASCII hyphen would jog the wrong way.
                    Button button = (Button) row.getChildAt("−".equals(sign) ? 1 : 2);
                    // performClick fires the listener even on a disabled button, so this assertion
                    // keeps the test from pressing a button a user could not.
                    assertTrue(button.isEnabled());
                    button.performClick();
                    return;
                }
            }
        }
        // Reached when no row carries the letter, for example before connecting, when the console
        // shows no axes.
        throw new AssertionError("no jog row " + letter);
    }

    @Test
    public void connectSavesTheNormalisedAddressAndCode() {
        connect();
        // Expected form after normalisation: scheme added, trailing slash removed.
        String host = "http://127.0.0.1:" + bridge.port();
        assertEquals("Подключено: " + host + " (СИМУЛЯЦИЯ)", screen.text("Подключено").getText().toString());
        // Same preferences file that ConsoleTest seeds to prove that start-up restores the address
        // and code.
        android.content.SharedPreferences prefs = screen.activity.getSharedPreferences("cnc_console", Context.MODE_PRIVATE);
        assertEquals(host, prefs.getString("host", ""));
        assertEquals("secret", prefs.getString("token", ""));
    }

    @Test
    public void connectFailsOnWrongCodeOrEmptyAddress() {
        // An empty address is refused before any request, so the toast can be read at once:
        // click() has already reset toasts and run the main looper.
        screen.type("Адрес ПК", "");
        screen.click("Подключиться");
        assertEquals("Введите адрес ПК", ShadowToast.getTextOfLatestToast());

        // A full URL this time, but a wrong code: the stub answers HTTP 401 with its error text,
        // and the status line shows both.
        screen.type("Адрес ПК", "http://127.0.0.1:" + bridge.port());
        screen.type("Код доступа", "wrong");
        screen.click("Подключиться");
        screen.awaitText("Нет связи: ", "HTTP 401");
        assertTrue(screen.text("Нет связи").getText().toString().contains("Неверный код доступа"));
        // After a failed connection the guarded buttons stay disabled.
        assertFalse(screen.button("Снять аварию / Включить").isEnabled());
    }

    @Test
    public void statusShowsTheBridgeAndIsPolledEverySecond() throws Exception {
        connect();
        // A fresh DemoEngine reports all three axes at zero, power on, manual mode, spindle off
        // and no program.
        screen.awaitText("Координаты: ", "X +0.000 мм   Y +0.000 мм   Z +0.000 мм");
        assertEquals("Состояние: ВКЛЮЧЕНО", screen.text("Состояние").getText().toString());
        assertEquals("Режим: РУЧНОЙ", screen.text("Режим").getText().toString());
        assertEquals("Шпиндель: ВЫКЛ", screen.text("Шпиндель:").getText().toString());
        assertEquals("Программа: не загружена | строка 0 | ожидание", screen.text("Программа: ").getText().toString());
        screen.text("Демо-режим. Готов к работе");
        // One + button per jog row, so three rows: X, Y and Z.
        assertEquals(3, screen.views().stream().filter(v -> v instanceof Button && "+".contentEquals(((Button) v).getText())).count());

        // Changed at the bridge, behind the console's back: only the poll can bring it.
        bridge.engine.command(new JSONObject().put("action", "spindle_on").put("rpm", 700));
        // awaitText gives up after eight seconds, so the console's poll period must stay well
        // under that for this wait to pass.
        screen.awaitText("Шпиндель:", "ВКЛ, 700 об/мин");
        // Only proves the manual refresh button is present and enabled; click() asserts both.
        screen.click("Обновить");
    }

    @Test
    public void losingTheBridgeDisconnectsTheConsole() {
        connect();
        // With the server gone, the next poll fails; the console must show the loss and disable
        // the guarded buttons again.
        bridge.stop();
        screen.awaitText("Потеря связи: ", "");
        assertFalse(screen.button("СТАРТ").isEnabled());
        assertFalse(screen.button("Снять аварию / Включить").isEnabled());
    }

    @Test
    public void emergencyStopResetAndHoming() {
        connect();
        // An emergency stop disables start and jog, and enables only the reset button.
        screen.click("АВАРИЙНЫЙ СТОП");
        screen.awaitText("Состояние: ", "АВАРИЙНЫЙ СТОП");
        assertFalse(screen.button("СТАРТ").isEnabled());
        assertFalse(screen.button("+").isEnabled());
        assertTrue(screen.button("Снять аварию / Включить").isEnabled());

        // Reset asks for confirmation; only after the positive button does the state return to on.
        screen.clickConfirmed("Снять аварию / Включить");
        screen.awaitText("Состояние: ", "ВКЛЮЧЕНО");
        assertTrue(screen.button("СТАРТ").isEnabled());

        screen.clickConfirmed("В ноль (все оси)");
        // Toasts are read through the static shadow, so awaitToast needs no screen.
        Screen.awaitToast("Возврат в ноль: все оси");
    }

    @Test
    public void workZeroSetsTheChosenAxes() {
        connect();
        // The X100 step makes each jog 1.000 mm, so X goes to +1 and Z to -1.
        screen.click("X100");
        jogClick("X", "+");
        jogClick("Z", "−");
        screen.awaitText("Координаты: ", "X +1.000 мм   Y +0.000 мм   Z -1.000 мм");

        // Zeroing X alone leaves Z at -1.000.
        screen.clickConfirmed("Ноль X");
        screen.awaitText("Координаты: ", "X +0.000 мм   Y +0.000 мм   Z -1.000 мм");

        jogClick("X", "+");
        screen.awaitText("Координаты: ", "X +1.000");
        // After X is moved back to +1, this button zeroes both X and Z in one action.
        screen.clickConfirmed("Привязать X и Z");
        screen.awaitText("Координаты: ", "X +0.000 мм   Y +0.000 мм   Z +0.000 мм");
        // Zeroing Z when it already reads zero still goes through confirmation and confirms with a
        // toast naming the axis.
        screen.clickConfirmed("Ноль Z");
        Screen.awaitToast("Ноль детали задан: Z");
    }

    @Test
    public void jogMovesTheAxisByTheChosenStep() {
        connect();
        // Step selectors traced by the assertions below: X1 moves 0.001 mm, X10 moves 0.100 mm and
        // X100 moves 1.000 mm per click.
        screen.click("X1");
        jogClick("X", "+");
        screen.awaitText("Координаты: ", "X +0.001 мм");
        screen.click("X10");
        jogClick("Y", "−");
        screen.awaitText("Координаты: ", "Y -0.100 мм");
        screen.click("X100");
        jogClick("Z", "−");
        // Positions accumulate across step changes; earlier moves on X and Y remain.
        screen.awaitText("Координаты: ", "X +0.001 мм   Y -0.100 мм   Z -1.000 мм");
    }

    @Test
    public void spindleTurnsOnAtTheTypedRpmAndOff() {
        connect();
        // An empty speed is refused locally, and so is a number too large to be valid.
        screen.type("Обороты", "");
        screen.click("ВКЛЮЧИТЬ");
        assertEquals("Введите обороты", ShadowToast.getTextOfLatestToast());
        screen.type("Обороты", "99999999999");
        screen.click("ВКЛЮЧИТЬ");
        assertEquals("Неверные обороты", ShadowToast.getTextOfLatestToast());
        // Read straight from the engine: after both refusals the spindle is still off there.
        assertFalse(bridge.engine.status().optJSONObject("spindle").optBoolean("on"));

        screen.type("Обороты", "1200");
        screen.click("ВКЛЮЧИТЬ");
        screen.awaitText("Шпиндель:", "ВКЛ, 1200 об/мин");
        screen.click("ВЫКЛЮЧИТЬ");
        screen.awaitText("Шпиндель:", "ВЫКЛ");
    }

    @Test
    public void programsAreListedLoadedAndRun() {
        connect();
        // The list fills asynchronously: index 0 is a non-program entry, 1 is sample-lathe.ngc,
        // and 2 is the program loaded below.
        screen.click("Список программ");
        Spinner spinner = screen.first(Spinner.class);
        Screen.await("program list", () -> spinner.getAdapter().getCount() == 3);
        assertEquals("sample-lathe.ngc", spinner.getAdapter().getItem(1));
        // Loading with entry 0 selected is refused with a toast, and nothing is loaded.
        spinner.setSelection(0);
        screen.click("Загрузить");
        assertEquals("Выберите программу из списка", ShadowToast.getTextOfLatestToast());

        spinner.setSelection(2);
        screen.click("Загрузить");
        Screen.awaitToast("Программа загружена: demo-face.ngc");
        screen.awaitText("Программа: ", "demo-face.ngc | строка 0 | ожидание");
        // Only start asks for confirmation; pause, resume and stop act at once.
        screen.clickConfirmed("СТАРТ");
        screen.awaitText("Программа: ", "выполняется");
        screen.click("ПАУЗА");
        screen.awaitText("Программа: ", "пауза");
        screen.click("ДАЛЬШЕ");
        screen.awaitText("Программа: ", "выполняется");
        screen.click("СТОП");
        screen.awaitText("Программа: ", "ожидание");
    }

    @Test
    public void mdiCommandIsSentAfterConfirmation() {
        connect();
        // An empty command is refused before any confirmation dialog.
        screen.click("Выполнить команду");
        assertEquals("Введите команду", ShadowToast.getTextOfLatestToast());

        screen.type("Например: G0 X10", "G0 X10");
        screen.clickConfirmed("Выполнить команду");
        Screen.awaitToast("Команда отправлена: G0 X10");
        // Sending a command puts the engine into MDI mode, which the next poll shows.
        screen.awaitText("Режим: ", "MDI");
    }

    @Test
    public void uploadSavesAndLoadsTheEditorText() {
        connect();
        // The name gets ".ngc" appended; the text is saved and loaded on the bridge, and the
        // program list is refetched with it as a fourth entry.
        screen.type("Можно вставить G-код", "G0 X5 Z1\nM2");
        screen.type("Имя программы", "part");
        screen.click("Загрузить в станок");
        Screen.awaitToast("Программа загружена в станок: part.ngc");
        screen.awaitText("Программа: ", "part.ngc");
        Spinner spinner = screen.first(Spinner.class);
        Screen.await("part.ngc listed", () -> spinner.getAdapter().getCount() == 4);
        assertEquals("part.ngc", spinner.getAdapter().getItem(3));
    }

    @Test
    public void checkOfTheSelectedFileDrawsItsPath() {
        connect();
        Spinner spinner = screen.first(Spinner.class);
        Screen.await("program list", () -> spinner.getAdapter().getCount() == 3);
        // Entry 1 is sample-lathe.ngc; its check finds four moves, and the drawn path holds one
        // segment per move.
        spinner.setSelection(1);
        screen.click("Проверить файл");
        screen.awaitText("Ошибок нет.", "Переходов: 4. Программа готова к запуску.");
        // Read through reflection because PathView keeps its segments private.
        assertEquals(0xFF2E7D32, screen.text("Ошибок нет.").getCurrentTextColor());
        List<?> segments = ReflectionHelpers.getField(screen.first(PathView.class), "segments");
        assertEquals(4, segments.size());
    }

    @Test
    public void checkOfTextIsGreenWhenCleanAndListsErrorsWithLines() {
        connect();
        // Two moves, the G0 and the G1; M2 ends the program, so the check is clean and shown in
        // the success colour.
        screen.type("Можно вставить G-код", "G0 X10 Z2\nG1 Z-5 F80\nM2");
        screen.click("Проверить текст");
        screen.awaitText("Ошибок нет.", "Переходов: 2. Программа готова к запуску.");
        assertEquals(0xFF2E7D32, screen.text("Ошибок нет.").getCurrentTextColor());

        // The G2 without I/K or R and the repeated X are numbered errors; the missing M2 is a
        // bullet warning that is not counted in "Ошибок: 2".
        screen.type("Можно вставить G-код", "G0 X10\nG2 X20 Z-5\nG1 X5 X6 F50");
        screen.click("Проверить текст");
        screen.awaitText("Ошибок: 2.", "Программу запускать нельзя");
        String text = screen.text("Ошибок: 2.").getText().toString();
        assertTrue(text, text.contains("1. Строка 2: Дуга G2 требует I/K или R"));
        assertTrue(text, text.contains("2. Строка 3: Слово «X» повторяется"));
        assertTrue(text, text.contains("• Строка 3: В конце программы нет M2 или M30"));
        // A failed check switches the text to a different colour from the clean one.
        assertEquals(0xFFC62828, screen.text("Ошибок: 2.").getCurrentTextColor());
    }

    @Test
    public void selfTestListsEveryMode() {
        connect();
        // The bridge's self-test runs fifteen modes and reports each with a tick, including
        // emergency stop and MDI.
        screen.click("Проверить все режимы");
        screen.awaitText("Проверено режимов", "Успешно: 15. Ошибок: 0.");
        String text = screen.text("Проверено режимов").getText().toString();
        assertTrue(text, text.contains("\n✓ Аварийный стоп"));
        assertTrue(text, text.contains("\n✓ MDI-команда"));
    }
}
