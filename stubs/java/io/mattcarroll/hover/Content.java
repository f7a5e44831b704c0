// Stand-in for io.mattcarroll.hover.Content of the Hover floating-menu library (not served by any
// registry). Marks what a hover menu section shows when it is opened.
package io.mattcarroll.hover;

public interface Content {
}
