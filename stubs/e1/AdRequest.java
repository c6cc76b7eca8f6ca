// Stand-in for the mobile ads SDK's ad request; it asks for nothing.
package e1;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
