package com.ixraria.shapelink.ui.streamlist;

/** How a notation is shown: as the item of the details screen, or as an item of the stream. */
public enum ItemView {
    Details, Stream
}
