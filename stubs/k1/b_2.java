// Stand-in for the mobile ads SDK's start-up status, handed to the start-up listener.
package k1;

public class b_2 {
}
