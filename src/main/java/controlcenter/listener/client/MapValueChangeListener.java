/*
 * Records each new value of a text field in a shared filter map under a fixed key, then re-applies
 * the whole map to the pagination, so filters from several fields combine.
 */
package controlcenter.listener.client;

import app.packet.Pagination;

import com.vaadin.data.HasValue;

import java.util.Map;

/**
 * The listener that listens for value changes to add a text filter setting to the internal filter
 * map.
 */
public class MapValueChangeListener implements HasValue.ValueChangeListener<String> {

   private final String key;
   private final Map<String, Object> filters;
   private final Pagination pagination;

   public MapValueChangeListener(
         final String key, Map<String, Object> filteredBy,
         final Pagination pagination) {
      this.key = key;
      // The pagination's own map is preferred when it is non-null, so listeners built for the same
      // pagination write into one map. The passed map is used only otherwise.
      if (pagination.getFilters() != null) {
         this.filters = pagination.getFilters();
      } else {
         this.filters = filteredBy;
      }
      this.pagination = pagination;

   }

   @Override
   public void valueChange(final HasValue.ValueChangeEvent<String> event) {
      filters.put(key, event.getValue());

      // The filter key, not the typed value, is passed as the search text.
      pagination.setSearchText(key);
      pagination.applyFilters(filters);
   }
}
