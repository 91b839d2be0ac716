/*
 * Names three layout combinations; the constructor ignores its int argument.
 */
package tw.torrevex.macos.candidate;

enum LayoutMode {

    HORIZONTAL_HORIZONTAL (1),
    VERTICAL_HORIZONTAL (2),
    HORIZONTAL_VERTICAL (3);

    private LayoutMode(int v) { }

}
