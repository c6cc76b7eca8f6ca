// Stand-in for the mobile ads SDK's banner sizes: the two the screens ask for.
package e1;

public class AdSize {
    public static final AdSize i = new AdSize(320, 50);
    public static final AdSize o = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
