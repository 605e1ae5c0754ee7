package core;

/** A number and the text that goes with it, as StyleResources' weekday table holds them. */
public final class CharPair {
    public final int first;
    public final String second;

    public CharPair(int first, String second) {
        this.first = first;
        this.second = second;
    }
}
