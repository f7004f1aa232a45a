/*
 * Declares a labelled type that yields an Action of strings and can be refreshed.
 */
package app.source;

import core.Action;

public interface Source {

  String getLabel();

  Action<String> getValues();

  void refresh();
}
