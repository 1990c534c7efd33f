/*
 * Defines three fixed action modes as enum constants, with no fields or behavior.
 */
package meltadex.quickblur.view;

public enum ActionMode {
  VIEW,
  BRUSH,
  BACKGROUND
}
