/*
 * Marker interface with no members; implementing it adds no behavior.
 */
package com.mt.app.spaces.interfaces;

public interface AttachmentViewInterface {
}
