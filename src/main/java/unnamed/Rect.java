/*
 * Plain mutable rectangle that holds a position and a size and has no behavior.
 */
package unnamed;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
