/**
 * Shared screen geometry and per-kind menu tables for GameScreen, plus the header and framed panel
 * drawn into the offscreen image.
 */
public final class Layout {
    /**
     * (191 - 17 - 6) / 20 = 8, so the score table has 8 entries and the cap of 10 does not apply.
     */
    public static final int cellCount = Math.min(10, countFit(17, 191, 20));
    public static final int lastIndex = cellCount - 1;
    /**
     * Indexed by menu kind, cells[0]. modes gives the mode: 0 list, 1 cyclic list, 2 text, 3
     * score table.
     */
    public static final byte[] modes = {1, 1, 2, 2, 3, 2};
    public static final byte[] alignments = {1, 0, 0, 1, 0, 1};
    public static final byte[] fonts = {0, 0, 0, 0, 0, 0};
    public static final byte[] cellHeights = {20, 20, 15, 20, 20, 15};
    public static final byte[] itemOffsets = {0, 0, 0, 0, 0, 0};

    public static final int countFit(int start, int end, int itemHeight) {
        // Counts whole rows that fit between start and end after 6 px of padding.
        return (end - start - 6) / itemHeight;
    }

    public static final void drawHeader(int title, int leftLabel, int rightLabel) {
        GameRenderer.useOffscreenTarget();
        GameRenderer.setColor(10053668);
        GameRenderer.fillRectangle(0, 0, 176, 208);
        GameRenderer.drawString(0, title, 88, 2, 1);
        GameRenderer.drawString(0, leftLabel, 8, 206, 8);
        GameRenderer.drawString(0, rightLabel, 168, 206, 10);
    }

    /**
     * Fills the panel, draws a 1-pixel border inside it, then places corner frames 0 to 3 at its
     * four corners; x1 and y1 are exclusive.
     */
    public static final void drawFrame(int x0, int y0, int x1, int y1) {
        GameRenderer.setColor(11888930);
        int w = x1 - x0;
        int h = y1 - y0;
        GameRenderer.fillRectangle(x0, y0, w, h);
        GameRenderer.setColor(5120526);
        GameRenderer.fillRectangle(x0, y0, w, 1);
        GameRenderer.fillRectangle(x0, y1 - 1, w, 1);
        GameRenderer.fillRectangle(x0, y0, 1, h);
        GameRenderer.fillRectangle(x1 - 1, y0, 1, h);
        GameRenderer.drawFrame(0, x0, y0);
        GameRenderer.drawFrame(1, x1, y0);
        GameRenderer.drawFrame(2, x0, y1);
        GameRenderer.drawFrame(3, x1, y1);
    }
}
