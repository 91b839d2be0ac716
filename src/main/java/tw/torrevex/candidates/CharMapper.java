/*
 * Declares a single-character mapping whose implementations decide each translation.
 */
package tw.torrevex.candidates;

public interface CharMapper {
    char map(char c);
}
