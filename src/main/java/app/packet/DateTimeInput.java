package app.packet;

import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.DateTimeField;

import java.util.Locale;

/**
 * This is an input field that can be used to type in timestamps, or pick dates and times from a date-picker.
 */
public class DateTimeInput extends DateTimeField {

    public DateTimeInput() {
        // The fixed format and UK locale keep the display independent of the browser locale.
        // SECOND resolution matches the "ss" field.
        setDateFormat("yyyy-MM-dd HH:mm:ss");
        setStyleName("hmq-input-field");
        addStyleName("hmq-no-radius-input-field");
        setResolution(DateTimeResolution.SECOND);
        setLocale(Locale.UK);
    }
}
