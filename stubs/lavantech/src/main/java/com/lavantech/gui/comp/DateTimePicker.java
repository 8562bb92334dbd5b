/*
 * Stand-in for com.lavantech.gui.comp.DateTimePicker of the commercial LavanTech DateTimePicker
 * library, which no public registry serves. Only the members the PDM GUI calls exist: a date-time
 * field (a spinner with the given pattern) the user can set within the selectable range, and a
 * drop-down button that opens a month calendar and an analog clock of the chosen time.
 */
package com.lavantech.gui.comp;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

public class DateTimePicker extends JPanel {

    private static final long serialVersionUID = 1L;

    private final SpinnerDateModel model;
    private final JSpinner spinner;
    private final JButton dropDownButton = new JButton("\u25BC");
    private final JButton todayButton = new JButton("Today");
    private final JPopupMenu popup = new JPopupMenu();
    private final CalendarPanel calendarPanel = new CalendarPanel();
    private final TimePanel timePanel = new TimePanel();
    private final Locale locale;
    private Calendar minDate, maxDate, minTime, maxTime;
    private boolean autoCancel;

    /**
     * @param calendar     the initial date and time
     * @param pattern      the SimpleDateFormat pattern of the field
     * @param showCalendar whether the drop-down shows the month calendar
     * @param showTime     whether the drop-down shows the clock
     * @param locale       the language of month and day names
     */
    public DateTimePicker(GregorianCalendar calendar, String pattern, boolean showCalendar, boolean showTime, Locale locale) {
        super(new BorderLayout());
        this.locale = locale;
        model = new SpinnerDateModel(calendar.getTime(), null, null, Calendar.MINUTE);
        spinner = new JSpinner(model);
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, pattern);
        editor.getFormat().setDateFormatSymbols(new DateFormatSymbols(locale));
        spinner.setEditor(editor);
        add(spinner, BorderLayout.CENTER);
        dropDownButton.setMargin(new Insets(0, 2, 0, 2));
        add(dropDownButton, BorderLayout.EAST);
        model.addChangeListener(e -> timePanel.update());
        todayButton.addActionListener(e -> pickDay(new Date()));
        JPanel content = new JPanel(new BorderLayout());
        if (showCalendar) {
            content.add(calendarPanel, BorderLayout.CENTER);
        }
        if (showTime) {
            content.add(timePanel, BorderLayout.EAST);
        }
        content.add(todayButton, BorderLayout.SOUTH);
        popup.add(content);
        dropDownButton.addActionListener(e -> {
            calendarPanel.showMonth(getDate());
            popup.show(this, 0, getHeight());
        });
        timePanel.update();
    }

    public Date getDate() {
        return model.getDate();
    }

    public JButton getDropDownButton() {
        return dropDownButton;
    }

    public CalendarPanel getCalendarPanel() {
        return calendarPanel;
    }

    public TimePanel getTimePanel() {
        return timePanel;
    }

    /** With auto cancel on, picking a day closes the drop-down. */
    public void setDateTimePopupAutoCancelEnabled(boolean enabled) {
        autoCancel = enabled;
    }

    public void setDisplayTodayButton(boolean display) {
        todayButton.setVisible(display);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
    }

    /** Sets the day of the given date, keeping the time of day, within the selectable range. */
    private void pickDay(Date day) {
        Calendar picked = Calendar.getInstance();
        picked.setTime(day);
        Calendar current = Calendar.getInstance();
        current.setTime(getDate());
        current.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        model.setValue(clamp(current.getTime()));
        calendarPanel.showMonth(getDate());
        if (autoCancel) {
            popup.setVisible(false);
        }
    }

    private Date clamp(Date date) {
        Date start = (Date) model.getStart();
        Date end = (Date) model.getEnd();
        if (start != null && date.before(start)) {
            return start;
        }
        return end != null && date.after(end) ? end : date;
    }

    /** The field accepts only times that are inside both the date limits (whole days) and the time limits. */
    private void updateLimits() {
        Date start = later(minDate == null ? null : dayStart(minDate, 0), minTime == null ? null : minTime.getTime());
        Date end = earlier(maxDate == null ? null : new Date(dayStart(maxDate, 1).getTime() - 1), maxTime == null ? null : maxTime.getTime());
        // whole seconds, as the field shows: else its own text parses to a time before the start
        model.setStart(start == null ? null : new Date(start.getTime() / 1000 * 1000));
        model.setEnd(end);
        model.setValue(clamp(getDate()));
    }

    private static Date dayStart(Calendar calendar, int daysLater) {
        Calendar day = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, daysLater);
        return day.getTime();
    }

    private static Date later(Date a, Date b) {
        return a == null ? b : (b == null || a.after(b) ? a : b);
    }

    private static Date earlier(Date a, Date b) {
        return a == null ? b : (b == null || a.before(b) ? a : b);
    }

    /** A month of day buttons; days outside the selectable range are disabled. */
    public class CalendarPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        private final Calendar month = Calendar.getInstance();
        private Color selectedDayColor = Color.ORANGE;
        private Color unavailableDayColor = Color.LIGHT_GRAY;

        public void setMinSelectableDate(GregorianCalendar date) {
            minDate = (Calendar) date.clone();
            updateLimits();
        }

        public void setMaxSelectableDate(GregorianCalendar date) {
            maxDate = (Calendar) date.clone();
            updateLimits();
        }

        public void setSelectedDayColor(Color color) {
            selectedDayColor = color;
        }

        public void setUnavailableDayColor(Color color) {
            unavailableDayColor = color;
        }

        void showMonth(Date date) {
            month.setTime(date);
            month.set(Calendar.DAY_OF_MONTH, 1);
            removeAll();
            setLayout(new BorderLayout());
            JPanel header = new JPanel(new BorderLayout());
            header.add(monthButton("<", -1), BorderLayout.WEST);
            header.add(new JLabel(new SimpleDateFormat("MMMM yyyy", locale).format(month.getTime()), SwingConstants.CENTER));
            header.add(monthButton(">", 1), BorderLayout.EAST);
            add(header, BorderLayout.NORTH);
            JPanel grid = new JPanel(new GridLayout(0, 7));
            String[] names = new DateFormatSymbols(locale).getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                grid.add(new JLabel(names[(month.getFirstDayOfWeek() - 1 + i) % 7 + 1], SwingConstants.CENTER));
            }
            for (int i = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7; i > 0; i--) {
                grid.add(new JLabel());
            }
            Calendar selected = Calendar.getInstance();
            selected.setTime(getDate());
            Date start = (Date) model.getStart();
            Date end = (Date) model.getEnd();
            for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                Calendar c = (Calendar) month.clone();
                c.set(Calendar.DAY_OF_MONTH, day);
                final Date dayDate = c.getTime();
                JButton button = new JButton(String.valueOf(day));
                button.setMargin(new Insets(1, 1, 1, 1));
                button.setEnabled((start == null || dayStart(c, 1).after(start)) && (end == null || !dayStart(c, 0).after(end)));
                if (!button.isEnabled()) {
                    button.setBackground(unavailableDayColor);
                } else if (c.get(Calendar.YEAR) == selected.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)) {
                    button.setBackground(selectedDayColor);
                }
                button.addActionListener(e -> pickDay(dayDate));
                grid.add(button);
            }
            add(grid, BorderLayout.CENTER);
            revalidate();
            popup.pack();
        }

        private JButton monthButton(String text, final int delta) {
            JButton button = new JButton(text);
            button.setMargin(new Insets(0, 2, 0, 2));
            button.addActionListener(e -> {
                Calendar c = (Calendar) month.clone();
                c.add(Calendar.MONTH, delta);
                showMonth(c.getTime());
            });
            return button;
        }
    }

    /** The clock and the digital time of the chosen date. */
    public class TimePanel extends JPanel {

        private static final long serialVersionUID = 1L;
        private final ClockPanel clockPanel = new ClockPanel();
        private final JLabel timeLabel = new JLabel("", SwingConstants.CENTER);

        TimePanel() {
            super(new BorderLayout());
            add(clockPanel, BorderLayout.CENTER);
            add(timeLabel, BorderLayout.SOUTH);
        }

        public void setMinSelectableTime(GregorianCalendar time) {
            minTime = (Calendar) time.clone();
            updateLimits();
        }

        public void setMaxSelectableTime(GregorianCalendar time) {
            maxTime = (Calendar) time.clone();
            updateLimits();
        }

        public ClockPanel getClockPanel() {
            return clockPanel;
        }

        void update() {
            timeLabel.setText(new SimpleDateFormat(LocaleSpecificResources.getTimePattern(), locale).format(getDate()));
            clockPanel.repaint();
        }
    }

    /** An analog clock showing the time of the chosen date. */
    public class ClockPanel extends JComponent {

        private static final long serialVersionUID = 1L;
        private Color hourNeedleColor = Color.BLACK;
        private Color minNeedleColor = Color.BLACK;
        private Color secNeedleColor = Color.RED;

        ClockPanel() {
            setPreferredSize(new Dimension(110, 110));
        }

        public void setHourNeedleColor(Color color) {
            hourNeedleColor = color;
            repaint();
        }

        public void setMinNeedleColor(Color color) {
            minNeedleColor = color;
            repaint();
        }

        public void setSecNeedleColor(Color color) {
            secNeedleColor = color;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int r = Math.min(getWidth(), getHeight()) / 2 - 4;
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            g2.setColor(Color.WHITE);
            g2.fillOval(cx - r, cy - r, 2 * r, 2 * r);
            g2.setColor(Color.GRAY);
            g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6;
                g2.drawLine(cx + (int) (Math.sin(a) * r * 0.85), cy - (int) (Math.cos(a) * r * 0.85), cx + (int) (Math.sin(a) * r), cy - (int) (Math.cos(a) * r));
            }
            Calendar c = Calendar.getInstance();
            c.setTime(getDate());
            double sec = c.get(Calendar.SECOND);
            double min = c.get(Calendar.MINUTE) + sec / 60;
            double hour = c.get(Calendar.HOUR) + min / 60;
            needle(g2, cx, cy, r * 0.5, hour / 12, hourNeedleColor, 3f);
            needle(g2, cx, cy, r * 0.75, min / 60, minNeedleColor, 2f);
            needle(g2, cx, cy, r * 0.85, sec / 60, secNeedleColor, 1f);
        }

        private void needle(Graphics2D g2, int cx, int cy, double length, double turn, Color color, float width) {
            double a = 2 * Math.PI * turn;
            g2.setColor(color);
            g2.setStroke(new BasicStroke(width));
            g2.drawLine(cx, cy, cx + (int) (Math.sin(a) * length), cy - (int) (Math.cos(a) * length));
        }
    }
}
