import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder art, run by hand as `java build-tools/Placeholders.java src/main/res`.
 * Each drawable is one solid shape in its own colour, at xxhdpi (3 px a dp); a control's icon
 * carries a short word naming what it does, in black or white, whichever reads better on it.
 * vdo_input_box_bg is a nine-patch, so that it keeps its 8dp padding.
 */
public class Placeholders {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0], "drawable-xxhdpi");
        dir.mkdirs();
        // name, shape (r = rectangle, o = oval), colour, width and height in dp (40 for the icons
        // of buttons with no text, so that their words read), word
        String[][] art = {
                {"vdo_ic_play", "o", "#2E7D32", "40", "40", "Play"},
                {"vdo_ic_pause", "o", "#F9A825", "40", "40", "Pause"},
                {"vdo_ic_replay", "o", "#00838F", "40", "40", "Retry"},
                {"vdo_ic_lock", "r", "#C62828", "40", "40", "Unlock"},
                {"vdo_ic_lock_open", "r", "#9CCC65", "40", "40", "Lock"},
                {"vdo_ic_pip", "r", "#4527A0", "40", "40", "PiP"},
                {"vdo_ic_outline_save_offline_24", "r", "#0277BD", "40", "40", "Save"},
                {"vdo_ic_outline_cloud_done_24", "o", "#A5D6A7", "40", "40", "Saved"},
                {"vdo_ic_settings", "r", "#78909C", "40", "40", "Settings"},
                {"vdo_ic_fullscreen", "r", "#AD1457", "40", "40", "Full"},
                {"vdo_ic_fullscreen_exit", "r", "#FF8A65", "40", "40", "Exit"},
                {"vdo_ic_rewind", "r", "#F48FB1", "40", "40", "Rewind"},
                {"vdo_ic_forward", "r", "#4FC3F7", "40", "40", "Forward"},
                {"vdo_ic_chapters", "r", "#00897B", "40", "40", "Chapters"},
                {"vdo_ic_baseline_manage_search_24", "r", "#8E24AA", "40", "40", "Search"},
                {"vdo_ic_outline_closed_caption_off_24", "r", "#6D4C41", "40", "40", "CC"},
                {"vdo_ic_volume", "o", "#CE93D8", "40", "40", "Volume"},
                {"vdo_ic_close", "r", "#616161", "40", "40", "Close"},
                {"vdo_ic_outline_delete_forever_24", "r", "#E53935", "24", "24", "Delete"},
                {"vdo_ic_about", "r", "#1E88E5", "24", "24", "About"},
                {"vdo_ic_video_speed", "r", "#C0CA33", "24", "24", "Speed"},
                {"vdo_ic_outline_high_quality_24", "r", "#3949AB", "24", "24", "Quality"},
                {"vdo_ic_feedabck", "r", "#F4511E", "24", "24", "Feedback"},
                {"vdo_ic_player_chapter", "r", "#5E35B1", "24", "24", "Chapter"},
                {"vdo_ic_download", "r", "#43A047", "24", "24", "Download"},
                {"vdo_ic_download_done", "o", "#1A237E", "24", "24", "Done"},
                {"vdo_media3_notification_stop", "r", "#D81B60", "24", "24", "Stop"},
                {"vdo_ic_chapter_marker", "r", "#FFEB3B", "4", "12", ""},
                {"vdo_arrow_up", "r", "#FFC107", "8", "8", ""},
                {"vdo_logo_thumb", "r", "#37474F", "48", "48", ""},
                {"vdo_rounded_dialog", "r", "#FFFFFF", "16", "16", ""},
        };
        for (String[] a : art) {
            BufferedImage image = shape(a[1], Color.decode(a[2]), 3 * Integer.parseInt(a[3]),
                    3 * Integer.parseInt(a[4]), a[5]);
            ImageIO.write(image, "png", new File(dir, a[0] + ".png"));
        }
        // A nine-patch: a one-pixel frame whose black marks say what stretches (top, left) and
        // where the content goes (bottom, right), 8dp in from each side.
        int size = 3 * 24, pad = 3 * 8;
        BufferedImage box = new BufferedImage(size + 2, size + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = box.createGraphics();
        g.setColor(Color.decode("#EEEEEE"));
        g.fillRect(1, 1, size, size);
        g.setColor(Color.BLACK);
        g.fillRect(1 + pad, 0, size - 2 * pad, 1);
        g.fillRect(0, 1 + pad, 1, size - 2 * pad);
        g.fillRect(1 + pad, size + 1, size - 2 * pad, 1);
        g.fillRect(size + 1, 1 + pad, 1, size - 2 * pad);
        g.dispose();
        ImageIO.write(box, "png", new File(dir, "vdo_input_box_bg.9.png"));
    }

    static BufferedImage shape(String kind, Color colour, int width, int height, String word) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(colour);
        if (kind.equals("o")) g.fillOval(0, 0, width, height);
        else g.fillRect(0, 0, width, height);
        if (!word.isEmpty()) {
            double luminance = (0.2126 * colour.getRed() + 0.7152 * colour.getGreen()
                    + 0.0722 * colour.getBlue()) / 255;
            g.setColor(luminance > 0.45 ? Color.BLACK : Color.WHITE);
            // The word fits inside the shape's inner square (an oval's too), at a third of its height
            // at most.
            int room = kind.equals("o") ? (int) (width * 0.72) : width - 6;
            Font font = new Font("DejaVu Sans", Font.BOLD, height / 3);
            while (g.getFontMetrics(font).stringWidth(word) > room) font = font.deriveFont(font.getSize2D() - 1);
            g.setFont(font);
            FontMetrics metrics = g.getFontMetrics();
            g.drawString(word, (width - metrics.stringWidth(word)) / 2,
                    (height - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
        return image;
    }
}
