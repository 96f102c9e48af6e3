/*
 * Turns a reference string into an OpenGL texture, picking the image source by the string's
 * prefix, and later draws it as a textured quad. "canvasTile" references cut one 20x22 cell from
 * the game's canvas image. "level" references either render a character map into a new image, save
 * it under the generated resource folder and read it back, or reuse the saved image. "sprites_"
 * references cut the next frame from the sprite sheet and move a cursor kept in the game object.
 * Any other name loads from the images folder, and any IOException prints its trace and ends the
 * process.
 */
package rensatia;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;

public class Sprite {
	private Texture texture;
	private int width;
	private int height;
	public Sprite(Game game, String ref) {
		try {
			if (ref.startsWith("canvasTile")) {
				// The prefix is 10 characters long, so the rest is the tile index in a 29-column
				// grid offset by 40 pixels; for example "canvasTile30" gives row 1, column 1, cut
				// at (60, 62).
				int idx = Integer.parseInt(ref.substring(10));
				int y = idx / 29;
				int x = idx % 29;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(game.bufferedCanvasImage.getSubimage(x*20+40, y*22+40, 20, 22), "png", baos);
				InputStream is = new ByteArrayInputStream(baos.toByteArray());
				this.texture = TextureLoader.getTexture("PNG", is);
			} else if (ref.startsWith("level")) {
				Level level = Level.get();
				int l = Integer.parseInt(ref.substring(5));
				if (level.needsRegenerate(l)) {
					String map = level.getLevel(l);
					// generate level
					System.out.println("generating level " + l);
					BufferedImage bufferedImage = new BufferedImage(560, 384, BufferedImage.TYPE_INT_ARGB);
					Graphics graphics = bufferedImage.getGraphics();
					
					int x = 0, y = 0;
					// A character with code 10 is a newline: it starts a new row 22 pixels lower
					// and resets x. The last 29 characters of the map are never drawn, and
					// characters with no matching case still advance x by one 20-pixel cell.
					for(int i = 0; i < map.length() - 29; i++) {
						char item = map.charAt(i);
						if (item == 10) {
							y += 22;
							x = 0;
							continue;
						}						
						if (item == '#') {
							graphics.drawImage(game.brick, x, y, null);
						}
						else if (item == '.') {
							graphics.drawImage(game.brick, x, y, null);
						}
						else if (item == 'H') {
							graphics.drawImage(game.ladder, x, y, null);
						}
						else if (item == 'X') {
							graphics.drawImage(game.solid, x, y, null);
						}
						else if (item == '-') {
							graphics.drawImage(game.bar, x, y, null);
						}
						x += 20;
					}
					// The info strip starts at y 352, which is 16 rows of 22 pixels, and fills the
					// rest of the 384-pixel height.
					graphics.drawImage(game.info, 0, 352, null);
					// The image is written to the file path of the generated folder on the
					// classpath and then read back by resource name, so this only works when that
					// folder is a real directory.
					URL url = Sprite.class.getClassLoader().getResource("generated/");
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(url.getPath() + ref));
					ImageIO.write(bufferedImage, "png", out);
					out.close();
					InputStream is = Sprite.class.getClassLoader()
							.getResourceAsStream("generated/" + ref);
					this.texture = TextureLoader.getTexture("PNG", is);
					is.close();
					graphics.dispose();
					// Marking the level as regenerated sends later loads of the same level to the
					// branch that only reads the saved file.
					level.regenerated(l);
				} else {
					InputStream is = Sprite.class.getClassLoader()
							.getResourceAsStream("generated/" + ref);
					this.texture = TextureLoader.getTexture("PNG", is);
					is.close();
				}
			} else if (ref.startsWith("sprites_")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(game.bufferedSpritesImage.getSubimage(game.spriteX, game.spriteY, 20, game.spriteHeight), "png", baos);
				InputStream is = new ByteArrayInputStream(baos.toByteArray());
				this.texture = TextureLoader.getTexture("PNG", is);
				
				// Frames are 20 wide and 10 to a row. Rows at y 0 and 22 hold 10 frames of height
				// 22, the row at y 44 holds 8, and then the cursor jumps to y 110, where frames
				// are 44 tall. Sprites must therefore be built in sheet order.
				game.spriteX += 20;
				if (game.spriteY < 110) {
					if (game.spriteX == 200) {
						game.spriteX = 0;
						game.spriteY += 22;
					}
					if (game.spriteY == 44 && game.spriteX == 160) {
						game.spriteX = 0;
						game.spriteY = 110;
						game.spriteHeight = 44;
					}
				} else {
					if (game.spriteX == 200) {
						game.spriteX = 0;
						game.spriteY += 44;
					}
				}
			} else {
				InputStream is = Sprite.class.getClassLoader()
						.getResourceAsStream("images/" + ref);
				if ("canvas.jpg".equals(ref)) {
					this.texture = TextureLoader.getTexture("JPG", is);
				} else {
					this.texture = TextureLoader.getTexture("PNG", is);
				}
				is.close();
			}

			// These cached sizes set the quad's extent in draw.
			this.width = texture.getImageWidth();
			this.height = texture.getImageHeight();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * A sprite made from an image already in memory, such as a glyph cut from the font image.
	 */
	Sprite(BufferedImage image) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			this.texture = TextureLoader.getTexture("PNG", new ByteArrayInputStream(baos.toByteArray()));
			this.width = texture.getImageWidth();
			this.height = texture.getImageHeight();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(-1);
		}
	}

	public int getWidth() {
		return texture.getImageWidth();
	}

	public int getHeight() {
		return texture.getImageHeight();
	}
	public void draw(int x, int y) {
		GL11.glPushMatrix();
		texture.bind();
		GL11.glTranslatef(x, y, 0);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0, 0);
		GL11.glVertex2f(0, 0);
		// Slick texture width and height are the fractions of the power-of-two texture that the
		// image covers, so the quad maps exactly the image.
		GL11.glTexCoord2f(0, texture.getHeight());
		GL11.glVertex2f(0, height);
		GL11.glTexCoord2f(texture.getWidth(), texture.getHeight());
		GL11.glVertex2f(width, height);
		GL11.glTexCoord2f(texture.getWidth(), 0);
		GL11.glVertex2f(width, 0);
		GL11.glEnd();
		// Popping the matrix undoes the translate, so successive draws do not add up their
		// offsets.
		GL11.glPopMatrix();
	}
}
