package com.mivorio.dev596215.app562397;

/**
 * An item that can be selected in a list; ItemViewHolder keeps the selected ones.
 */
public interface SelectableItem {
}
