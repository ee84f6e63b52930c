/*
 * Holds a fixed, in-memory reference sheet for lathe G-code and M-code work, built once when the
 * class is first initialised. The data nests two levels deep: CATEGORIES holds Category objects,
 * each with a name and an ordered list of Entry objects, and each Entry carries a short code
 * label, a title and an explanatory text. Nothing is loaded from disk and no method computes
 * anything, so classes in the same package read the data by walking CATEGORIES and its entries in
 * list order. The content runs from a pre-start safety checklist through motion, spindle and feed,
 * tooling, turning cycles and auxiliary codes to general tips.
 */
package ru.renvavan.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Package-private and final, so only classes in this package can reach the data and no subclass
 * can add to it; every member is static or nested.
 */
final class ReferenceData {
    /**
     * The private constructor stops instances from being created; all data lives in the static
     * field, so there is no per-object state.
     */
    private ReferenceData() {
    }

    /**
     * One titled group of reference entries, whose entries keep the order given to the
     * constructor.
     */
    static final class Category {
        /**
         * Display label of the group. The leading number such as 1. or 7. is part of the string
         * itself, so reordering CATEGORIES does not renumber the groups, and the prefixes must be
         * edited by hand to stay in sequence.
         */
        final String name;
        /**
         * Holds the group's entries in constructor order; the constructor below sets which list
         * operations it allows.
         */
        final List<Entry> entries;
        /**
         * Varargs constructor: each call site in CATEGORIES passes its entries inline, so Java
         * builds a new array for every category.
         */
        Category(String name, Entry... entries) {
            this.name = name;
            // Arrays.asList wraps the array without copying and gives a fixed-size list: set works
            // and writes through to the array, while add or remove throw
            // UnsupportedOperationException. A caller that passes its own array and later changes
            // it will see the change here. Calling with no entries gives an empty list, not null.
            this.entries = Arrays.asList(entries);
        }
    }

    /**
     * One reference item made of a short label, a heading and a free-text explanation, all stored
     * exactly as given.
     */
    static final class Entry {
        /**
         * Short label shown beside the title. It is not a unique key: the safety checklist reuses
         * the same check-mark label six times, G92 appears both alone and inside G32 / G92, and
         * some labels are ranges or ordinary words, so look-ups by code must expect duplicates or
         * partial matches.
         */
        final String code;
        /**
         * Short heading for the entry, read together with the code label.
         */
        final String title;
        /**
         * A sentence or two of explanation that may contain example commands with numbers, such as
         * a feed of 0.2 or a speed limit of 2000. These are written as plain text, not as parsed
         * values.
         */
        final String text;
        /**
         * Arguments are not checked, so a null is stored as is, though every call in CATEGORIES
         * passes non-null literals.
         */
        Entry(String code, String title, String text) {
            this.code = code;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Built once during static initialisation, the first time the class is used. The outer
     * Arrays.asList result is copied into an ArrayList, so unlike each Category's entries this
     * list is resizable: code elsewhere could add or remove categories at run time, because final
     * fixes only the reference. The seven categories are listed in the same order as the numbers 1
     * to 7 in their names, so inserting one in the middle means renumbering the names after it.
     */
    static final List<Category> CATEGORIES = new ArrayList<Category>(Arrays.asList(
            new Category("1. ПЕРЕД ЗАПУСКОМ — ОБЯЗАТЕЛЬНО",
                    new Entry("✓", "Проверка станка",
                            "Снимите аварийный стоп, включите станок, выполните возврат в ноль. Убедитесь, что заготовка и инструмент закреплены."),
                    new Entry("✓", "Виртуальная проверка",
                            "Сначала нажмите «Проверить файл» в приложении: оно покажет ошибки, пределы осей и рисунок траектории. Станок при этом не движется."),
                    new Entry("✓", "Первый проход — на малых оборотах",
                            "Снизьте подачу и обороты. Рука должна быть рядом с красной кнопкой «АВАРИЙНЫЙ СТОП»."),
                    new Entry("✓", "X — диаметр, Z — длина",
                            "На токарном станке ось X обычно задаёт диаметр, Z — продольную подачу. Уточните в своей конфигурации: путаница радиуса и диаметра — частая ошибка."),
                    new Entry("✓", "Безопасный отход",
                            "Перед сменой инструмента и в конце программы отводите инструмент в безопасную точку: G0 X… Z…"),
                    new Entry("!", "Не правьте на ходу",
                            "Не меняйте смещения инструмента, не переключайте режимы и не открывайте другую программу во время резания.")),

            new Category("2. ДВИЖЕНИЕ И КООРДИНАТЫ",
                    new Entry("G0", "Быстрый ход",
                            "Самый быстрый переход в точку. Только подвод и отход. Никогда не ведите резание на G0."),
                    new Entry("G1", "Рабочая подача",
                            "Линейное движение со скоростью F. Основной режим точения: G1 X30 Z-40 F0.2"),
                    new Entry("G2 / G3", "Дуга",
                            "По часовой / против часовой. Нужны I/J/K или R. В плоскости XZ (G18) центр задаётся I (X) и K (Z)."),
                    new Entry("G4", "Выдержка",
                            "Пауза в секундах: G4 P2.5 — стоит 2.5 с. Полезно для смены оборотов."),
                    new Entry("G17 / G18 / G19", "Плоскость",
                            "XY / XZ / YZ. На токарном станке обычно G18. Дуги считаются именно в этой плоскости."),
                    new Entry("G20 / G21", "Дюймы / миллиметры",
                            "Работайте в G21. Случайный G20 в 25.4 раза увеличит ход — одна из самых опасных ошибок."),
                    new Entry("G90 / G91", "Абсолютно / приращение",
                            "G90 — координаты от нуля программы, G91 — приращение от текущей точки. Переключайте осознанно."),
                    new Entry("G28", "Возврат в ноль",
                            "Сначала уйдите в безопасную точку, затем G28. Проверьте фактическое положение осей после возврата."),
                    new Entry("G53", "Координаты станка",
                            "Движение в системных координатах станка, минуя смещения заготовки. Поддержка зависит от конфигурации."),
                    new Entry("G92", "Новая система координат",
                            "Присваивает текущей точке заданные координаты. Действует до сброса. Путаница с G92 инструмента частая ошибка."),
                    new Entry("G9", "Точная остановка",
                            "Отключает сглаживание G64. Применяйте, когда важна точная остановка в точке (например, перед прорезкой).")),

            new Category("3. ШПИНДЕЛЬ, ОБОРОТЫ И ПОДАЧА",
                    new Entry("M3", "Шпиндель вперёд",
                            "M3 S1000 — включить вперёд, 1000 об/мин."),
                    new Entry("M4", "Шпиндель назад",
                            "Реверс. Применяется для некоторых видов резьбы и инструментов."),
                    new Entry("M5", "Останов шпинделя",
                            "Обязательно перед сменой инструмента и в конце программы."),
                    new Entry("S", "Задание скорости",
                            "S1000 — 1000 об/мин в режиме G97. В режиме G96 S задаёт скорость резания в м/мин."),
                    new Entry("G97", "Постоянные обороты",
                            "Обычный режим токарной обработки: S в об/мин."),
                    new Entry("G96", "Постоянная скорость резания",
                            "Поддерживает м/мин при изменении диаметра. ОБЯЗАТЕЛЬНО ограничьте обороты командой G50 S…"),
                    new Entry("G50", "Ограничение оборотов",
                            "G50 S2000 — не более 2000 об/мин при G96. Без этого на малом диаметре шпиндель может уйти в разнос."),
                    new Entry("F", "Подача",
                            "Значение подачи. При G99 — мм/об (0.2), при G98 — мм/мин."),
                    new Entry("G99", "Подача на оборот",
                            "Стандарт для точения: F — миллиметры на один оборот шпинделя."),
                    new Entry("G98", "Подача в минуту",
                            "F — миллиметры в минуту. Не зависит от оборотов."),
                    new Entry("M48 / M49", "Переопределение подачи",
                            "M48 — разрешить ручку подачи на пульте, M49 — запретить. Полезно, чтобы оператор случайно не изменил режим.")),

            new Category("4. ИНСТРУМЕНТ И СМЕЩЕНИЯ",
                    new Entry("T", "Выбор инструмента",
                            "T0101 — инструмент №1 со смещением №1. Сверьте номер с таблицей инструментов в LinuxCNC."),
                    new Entry("G54–G59", "Системы координат заготовки",
                            "G54 — основная. Ноль привязан к торцу/оси заготовки. Не путайте со смещениями инструмента."),
                    new Entry("G43 / G44 / G49", "Коррекция длины инструмента",
                            "Компенсация по длине (чаще по Z) и её отмена. Проверьте знак коррекции на пробном проходе."),
                    new Entry("G41 / G42 / G40", "Коррекция на радиус вершины",
                            "Включение слева / справа и отмена. Опасная зона: неверная сторона даст брак или поломку инструмента. Включайте только на прямом ходе с подачей."),
                    new Entry("M6", "Смена инструмента",
                            "Если в конфигурации есть магазин/автосмена. Перед M6 обязательно безопасный отход.")),

            new Category("5. ЦИКЛЫ ТОКАРНОЙ ОБРАБОТКИ",
                    new Entry("G71", "Продольное черновое точение",
                            "Черновой проход вдоль оси по заданному профилю. Синтаксис зависит от версии LinuxCNC — проверьте по своей документации."),
                    new Entry("G72", "Поперечное (торцевое) точение",
                            "Черновая обработка торца/канавок поперёк оси."),
                    new Entry("G73", "Повтор профиля",
                            "Для заготовок с припуском (поковки, отливки): повторяет профиль с постоянным смещением."),
                    new Entry("G70", "Чистовой проход",
                            "Финишная обработка по профилю после G71/G72/G73."),
                    new Entry("G74", "Цикл по Z / отрезка",
                            "Сверление по оси или прорезка канавок с подачей вдоль Z."),
                    new Entry("G75", "Прорезка канавок по X",
                            "Цикл поперечной подачи — отрезка и канавки."),
                    new Entry("G76", "Нарезание резьбы",
                            "Самый удобный и безопасный цикл резьбы. Проверьте шаг, глубину и номер инструмента."),
                    new Entry("G32 / G92", "Резьба одиночным проходом",
                            "Требуют точной синхронизации со шпинделем. Для начала лучше G76."),
                    new Entry("G80", "Отмена циклов",
                            "Отменяет активный цикл G81–G89. Ставьте после завершения."),
                    new Entry("G81–G89", "Циклы сверления",
                            "G81 — простое сверление, G82 — с выдержкой, G83 — глубокое сверление с выводом стружки.")),

            new Category("6. ВСПОМОГАТЕЛЬНЫЕ М-КОДЫ",
                    new Entry("M0", "Программный останов",
                            "Программа встаёт — оператор нажимает «Продолжить»."),
                    new Entry("M1", "Необязательный останов",
                            "Работает только если включён режим optional stop."),
                    new Entry("M2 / M30", "Конец программы",
                            "Завершение. Проверяйте, что программа заканчивается одной из этих команд."),
                    new Entry("M7 / M8 / M9", "Охлаждение",
                            "Туман / струя / выключить. Если на плате есть выход охлаждения."),
                    new Entry("M98 / M99", "Подпрограммы",
                            "Вызов и возврат из подпрограммы."),
                    new Entry("M64 / M65", "Цифровые выходы",
                            "Управление дополнительными выходами (например, пневматика).")),

            new Category("7. ПОЛЕЗНЫЕ МЕЛОЧИ",
                    new Entry("( … )", "Комментарий",
                            "Всё в скобках станок игнорирует. Пишите пояснения — через месяц сами не вспомните, зачем был проход."),
                    new Entry(";", "Комментарий до конца строки",
                            "Всё после точки с запятой — комментарий."),
                    new Entry("%", "Начало и конец программы",
                            "Символ % в начале и в конце файла — общепринятая оформка."),
                    new Entry("N10", "Номер строки",
                            "Нумерация строк облегчает поиск ошибки по сообщению проверки."),
                    new Entry("F0.2", "Подача на оборот",
                            "Для токарного обычно 0.1–0.3 мм/об. Слишком большая подача — высокая нагрузка на инструмент."),
                    new Entry("Проверка", "Где искать ошибку",
                            "Приложение показывает номер строки и текст ошибки. Журнал команд моста — server/bridge.log."),
                    new Entry("Демо", "Тренировка без станка",
                            "Включите «ДЕМО-РЕЖИМ» в приложении: можно спокойно отрабатывать все кнопки и проверять программы без платы и без ПК."))));
}
