/*
 * Thrown by DragDropStore.wrapOffset when no page offset remains inside the page range.
 */
package app.gl.drag;

public final class NoSpaceException extends RuntimeException {
}
