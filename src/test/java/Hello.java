/**
 * Prints 7: Inner's v() gives 3 and twice(2) gives 4, while main never calls unused().
 */
public class Hello {
    static class Inner { int v() { return 3; } }
    public static void main(String[] a) {
        System.out.println(new Inner().v() + twice(2));
    }
    static int twice(int x) { return 2 * x; }
    static int unused() { return 0; }
}
