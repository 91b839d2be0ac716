/*
 * Names two orientations; the constructor ignores its int argument.
 */
package tw.torrevex.macos.candidate;

enum Orientation {

    VERTICAL (1),
    HORIZONTAL (2);

    private Orientation(int v) { }

}
