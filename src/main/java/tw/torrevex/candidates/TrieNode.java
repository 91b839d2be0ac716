/*
 * A trie node keyed by one character, whose children map is created on the first addChild and
 * indexed by each child's key. Adding a child whose key already exists replaces the old child.
 * Equality and hashing use only the key, not the children.
 */
package tw.torrevex.candidates;

import java.util.HashMap;
import java.util.Map;

final class TrieNode {
    private char key;
    Map<Character, TrieNode> children;

    private TrieNode(char key) {
        this.key = key;
    }

    static TrieNode of(char key) {
        return new TrieNode(key);
    }

    final void addChild(TrieNode node) {
        if (children == null)
            children = new HashMap<>();
        children.put(node.key, node);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrieNode trieNode = (TrieNode) o;
        if (key != trieNode.key) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return key;
    }

    @Override
    public final String toString() {
        // Prints the key followed by the children map, which recurses through each child's
        // toString.
        return key + (children == null ? "" : "->" + children.toString());
    }
}
