/*
 * One method only, so a method reference such as list::add fits.
 */
package app.window.layout;

public interface LayoutConsumer {
    void accept(LayoutInfo info);
}
