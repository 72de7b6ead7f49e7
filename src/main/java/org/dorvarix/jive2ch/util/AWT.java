/*
 * Reads images from a resource name, URL or stream, or draws a text as an image, and returns PNG
 * bytes scaled down to fit a given box. Every entry point ends in resize(), which does the scaling
 * and PNG encoding. In the getImage overloads, read failures are rethrown as
 * IllegalStateException.
 */
package org.dorvarix.jive2ch.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.dorvarix.jive2ch.Resource;

/**
 * AWTを使用した画像処理のユーティリティ
 */
public final class AWT {

	private static final Logger logger = Logger.getLogger(AWT.class.getName());

	private AWT() {
	}

	/**
	 * Read a image.
	 * @param fileName
	 */
	public static byte[] getImage(String fileName, int width, int height) {
		if ( logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder().append("getImage(")
					.append(fileName).append(",") .append(width).append(",")
					.append(")").toString());
		}
		// Resource.getResource turns the name into a URL, read the same way as the URL overload.
		URL url = Resource.getResource(fileName);
		try {
			BufferedImage image = ImageIO.read(url);
			return resize(image, width, height);
		} catch ( IOException ex ) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Read a image.
	 * @param url
	 */
	public static byte[] getImage(URL url, int width, int height) {
		if ( logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder().append("getImage(")
					.append(url).append(",") .append(width).append(",")
					.append(")").toString());
		}
		try {
			BufferedImage image = ImageIO.read(url);
			return resize(image, width, height);
		} catch ( IOException ex ) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Read a image.
	 * @param in
	 */
	public static byte[] getImage(InputStream in, int width, int height) {
		try {
			BufferedImage image = ImageIO.read(in);
			return resize(image, width, height);
		} catch ( IOException ex ) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * make a string to image.
	 * @param aa
	 */
	public static byte[] getAAThumbnail(String aa) {
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("getAAThumbnail(" + aa + ")");
		}
		final int SIZE = 62;
		// Splitting on CR or LF alone turns a CRLF pair into an extra empty line, which still adds
		// one line height.
		String[] lines = aa.split("[\r\n]");

		// font size
		Font font = null;
		Dimension dim = new Dimension(1,1);
		// For empty text no measuring happens, so the canvas stays 1x1 and font stays null.
		if ( aa.length() > 0 ) {
			BufferedImage image = new BufferedImage(1,1, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g = image.getGraphics();
			// Tries bold Dialog sizes 4 to 61: the width is the widest line and the height the sum
			// of line heights, both starting from 1, and the first size exceeding 62 px either way
			// is kept.
			for ( int i = 4; i < SIZE; i ++ ) {
				font = new Font("Dialog", Font.BOLD, i);
				g.setFont(font);
				FontMetrics fm = g.getFontMetrics();
				for ( String line : lines ) {
					dim.width = Math.max(dim.width, fm.stringWidth(line));
					dim.height += fm.getHeight();
				}
				if ( dim.width > SIZE || dim.height > SIZE) {
					break;
				}
				// Reset before the next size, so only the breaking size's measurement survives the
				// loop.
				dim = new Dimension(1,1);
			}
			image.flush();
		}

		// Draws black text on white, each baseline one ascent below its line top, and resize()
		// then fits it into 62x62, e.g. 124x40 scales by 0.5 to 62x20.
		BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = image.getGraphics();
		int x = 0, y = 0;
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, dim.width, dim.height);
		g.setColor(Color.BLACK);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for ( String line : lines ) {
			g.drawString(line, x, y+fm.getAscent());
			y += fm.getHeight();
		}
		return resize(image, SIZE, SIZE);
	}

	/**
	 * Resize a image
	 * @param image 
	 * @return
	 */
	private static byte[] resize(BufferedImage image, int width, int height) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Uses the smaller ratio so both sides fit, and only ever scales down. For example,
		// 200x100 into 62x62 gives d = 0.31 and a 62x31 image. Smaller images are encoded
		// unchanged, and no side is scaled below one pixel.
		double d = Math.min(width / (double)w, height / (double)h);
		BufferedImage thumb = image;
		if ( d < 1.0 ) {
			int w2 = Math.max(1, (int)(w * d));
			int h2 = Math.max(1, (int)(h * d));
			Image img = image.getScaledInstance(w2, h2, Image.SCALE_SMOOTH);
			thumb = new BufferedImage(w2, h2, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g = thumb.getGraphics();
			g.drawImage(img, 0, 0, null);
			logger.finest("画像サイズ: (" + w + "," + h + ") -> (" + w2 + "," + h2 + ")");
			img.flush();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(thumb, "png", baos);
		} catch ( IOException ex ) {
			logger.log(Level.SEVERE, "PNG形式の変換に失敗", ex);
		}
		image.flush();
		thumb.flush();
		return baos.toByteArray();
	}

}
