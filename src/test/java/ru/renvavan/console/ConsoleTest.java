/*
 * Checks the console features that need no bridge: start-up fields and button states, programs
 * kept in the app, text emulation, demo mode, the path window, the reference screen and the mail
 * chooser. Each test launches its own Screen, and close() tears it down. Preferences are written
 * through the Robolectric application before launch, so the activity reads them in onCreate. List
 * dialogs are driven with ShadowAlertDialog. Started activities are read from the activity's
 * shadow rather than actually opened.
 */
package ru.renvavan.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The console's jobs that need no bridge: start, my programs, emulation, demo mode, reference, e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Screen screen;

    @After
    public void close() {
        // Null when a test failed before its launch finished.
        if (screen != null) screen.close();
    }

    @Test
    public void startShowsBuiltInAddressAndDisablesTrackedButtons() throws Exception {
        screen = Screen.launch();
        assertTrue(screen.activity instanceof MainActivity);
        // With no saved address, the built-in default is shown, and only connect and similar
        // unguarded buttons are enabled.
        assertEquals("http://192.168.1.50:8765", screen.field("Адрес ПК").getText().toString());
        assertFalse(screen.button("СТАРТ").isEnabled());
        assertFalse(screen.button("Снять аварию / Включить").isEnabled());
        assertTrue(screen.button("Подключиться").isEnabled());
        screen.text("Оси появятся после подключения");
    }

    @Test
    public void startShowsSavedAddressAndCode() throws Exception {
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("cnc_console", Context.MODE_PRIVATE).edit()
                .putString("host", "http://127.0.0.1:9000").putString("token", "1234").commit();
        screen = Screen.launch();
        assertEquals("http://127.0.0.1:9000", screen.field("Адрес ПК").getText().toString());
        assertEquals("1234", screen.field("Код доступа").getText().toString());
    }

    @Test
    public void myProgramsAreSavedOpenedAndDeleted() throws Exception {
        screen = Screen.launch();
        // Saving without a name is refused; with the name "detail", ".ngc" is appended, the field
        // is updated, and the program lands in the "my_programs" preference.
        screen.type("Можно вставить G-код", "G0 X10\nM2");
        screen.click("Сохранить");
        assertEquals("Введите имя программы", ShadowToast.getTextOfLatestToast());

        screen.type("Имя программы", "detail");
        screen.click("Сохранить");
        assertEquals("Сохранено в приложении: detail.ngc", ShadowToast.getTextOfLatestToast());
        assertEquals("detail.ngc", screen.field("Имя программы").getText().toString());
        String stored = screen.activity.getSharedPreferences("cnc_console", Context.MODE_PRIVATE).getString("my_programs", "");
        assertTrue(stored, stored.contains("detail.ngc"));

        // Both fields are cleared so that opening the program must refill them from storage.
        screen.type("Можно вставить G-код", "");
        screen.type("Имя программы", "");
        screen.click("Мои программы");
        // Item 0 is the only saved program in the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("G0 X10\nM2", screen.field("Можно вставить G-код").getText().toString());
        assertEquals("detail.ngc", screen.field("Имя программы").getText().toString());

        // Delete shows the same list; after deleting its only item, opening the list gives a toast
        // instead of a dialog.
        screen.click("Удалить");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Удалено: detail.ngc", ShadowToast.getTextOfLatestToast());
        screen.click("Мои программы");
        assertEquals("В приложении ещё нет сохранённых программ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emulationRunsTheEditorTextInDemoMode() throws Exception {
        screen = Screen.launch();
        screen.type("Можно вставить G-код", "G21 G18 G90\nM3 S500\nG0 X20 Z2\nG1 Z-10 F100\nM5\nM2");
        screen.type("Имя программы", "shaft");
        screen.click("Эмуляция текста");
        assertEquals("ВЫЙТИ ИЗ ДЕМО", screen.button("ВЫЙТИ ИЗ ДЕМО").getText().toString());
        Screen.awaitToast("Эмуляция запущена");
        screen.awaitText("Команда: ", "шаг ");
        screen.awaitText("=== Запуск: shaft.ngc", "Строка 2: M3 S500");
        screen.awaitText("Программа: ", "shaft.ngc");
        screen.awaitText("Координаты: ", "Z -10.000");
        PathView path = screen.first(PathView.class);
        assertTrue(ReflectionHelpers.<Boolean>getField(path, "hasCurrent"));
        // The current point follows the G0 to X20, and the G1 then takes Z to -10.
        assertEquals(20f, ReflectionHelpers.<Float>getField(path, "currentX"), 0.001f);
    }

    @Test
    public void demoModeConnectsToTheEngineAndLeavesDisconnected() throws Exception {
        screen = Screen.launch();
        // Demo mode connects to the app's own engine, shows the emulation panel and enables start;
        // leaving it reverses all three.
        screen.click("ДЕМО-РЕЖИМ");
        assertEquals("Подключено: ДЕМО · без ПК и платы", screen.text("Подключено").getText().toString());
        screen.awaitText("Координаты: ", "X +0.000 мм   Y +0.000 мм   Z +0.000 мм");
        screen.awaitText("Состояние: ", "ВКЛЮЧЕНО");
        assertEquals(View.VISIBLE, ((View) screen.text("ЭМУЛЯЦИЯ ПРОГРАММЫ").getParent()).getVisibility());
        assertTrue(screen.button("СТАРТ").isEnabled());

        screen.click("ВЫЙТИ ИЗ ДЕМО");
        assertEquals("Демо выключено. Подключитесь к ПК", screen.text("Демо выключено").getText().toString());
        assertFalse(screen.button("СТАРТ").isEnabled());
        assertFalse(screen.button("Снять аварию / Включить").isEnabled());
        assertEquals(View.GONE, ((View) screen.text("ЭМУЛЯЦИЯ ПРОГРАММЫ").getParent()).getVisibility());
        // Throws unless the demo button is back after leaving.
        screen.button("ДЕМО-РЕЖИМ");
    }

    @Test
    public void pathWindowComesFromThePointsWhenNoBoundsAreGiven() throws Exception {
        screen = Screen.launch();
        // Built directly and never shown. Of the points, [80] has one coordinate, the second
        // segment is empty and 7 is not a segment; all three are dropped, leaving one feed segment
        // with two points.
        PathView path = new PathView(screen.activity);
        path.setData(new org.json.JSONArray("[{\"t\":\"feed\",\"pts\":[[20,-10],[80],[80,-40]]},{\"pts\":[]},7]"), null);
        java.util.List<PathView.Segment> segments = ReflectionHelpers.getField(path, "segments");
        assertEquals(1, segments.size());
        assertEquals(2, segments.get(0).points.size());
        // X 0..80 and Z -40..0, the origin included, each widened by 12%.
        assertEquals(-9.6f, ReflectionHelpers.<Float>getField(path, "xMin"), 0.001f);
        // Traced: X spans 0..80, and 80 × 0.12 = 9.6 gives -9.6..89.6; Z spans -40..0, and 40 ×
        // 0.12 = 4.8 gives -44.8..4.8.
        assertEquals(89.6f, ReflectionHelpers.<Float>getField(path, "xMax"), 0.001f);
        assertEquals(-44.8f, ReflectionHelpers.<Float>getField(path, "zMin"), 0.001f);
        assertEquals(4.8f, ReflectionHelpers.<Float>getField(path, "zMax"), 0.001f);
    }

    @Test
    public void referenceFiltersEntriesAndGoesBack() throws Exception {
        screen = Screen.launch();
        screen.click("Памятка токаря и G-коды");
        // Robolectric records the started intent instead of opening the activity, so the test
        // closes the console and starts the recorded intent itself.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ReferenceActivity.class.getName(), started.getComponent().getClassName());
        screen.close();
        screen = Screen.start(ReferenceActivity.class, started);

        // Lowercase "g71" finds G71; the entry keeps its number "5." and no "1." entry remains, so
        // filtering keeps the numbering of the full list.
        screen.type("Поиск", "g71");
        screen.text("G71");
        screen.text("5. ");
        assertTrue(screen.views().stream().noneMatch(v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().startsWith("1. ")));

        screen.type("Поиск", "нет такого слова");
        screen.text("Ничего не найдено");

        // The back button finishes the reference activity rather than starting the console again.
        screen.click("← Назад в пульт");
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void emailOpensAChooserForTheDeveloper() throws Exception {
        screen = Screen.launch();
        screen.text("E-mail: dev@cnc-console.example");
        // The click wraps a mailto SENDTO intent with a subject in a chooser; the test unwraps it
        // from EXTRA_INTENT.
        screen.click("Написать разработчику");
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dev@cnc-console.example", mail.getDataString());
        assertEquals("CNC Консоль", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
