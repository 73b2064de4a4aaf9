/*
 * Reads a simulation data file that describes an LED matrix animation and plays it back in a Swing
 * window. sdfParse reads the header (memory layout, color type, X size, Y size, LED size, frame
 * delay, loop mode) and then one color line per LED per frame. It stores the results in static
 * fields and in colorData, which main, the Canvas painter and the timer all share afterwards, so
 * parsing must finish before the window is built. A Swing Timer calls Canvas.actionPerformed every
 * delayMS milliseconds, and each paint draws the next frame. Any parse error prints the current
 * line count and ends the process.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

public class LEDSimulator
{
	
	/*
	 * Constants.
	 */
	
		private static final int MINIMUM_LED_SIZE = 1;
		/**
		 * These bounds are checked against the raw file value before sdfParse scales it by 10, and
		 * a file value of 0 selects DEFAULT_LED_SIZE.
		 */
		private static final int MAXIMUM_LED_SIZE = 5;
		private static final int DEFAULT_LED_SIZE = 3;
	
	/*
	 * SDF memory layout enumerators.
	 */
	
		private enum SDFMemoryLayout
		{
			/**
			 * The Alt layouts reverse the column order on odd rows. An RX, RY or RXY suffix
			 * mirrors the X axis, the Y axis or both, as tested by revX and revY.
			 */
			RowMajor,
			RowMajorRX,
			RowMajorRY,
			RowMajorRXY,
			AltRowMajor,
			AltRowMajorRX,
			AltRowMajorRY,
			AltRowMajorRXY;
		
			/**
			 * True for exactly the four layouts whose names end in RX or RXY.
			 */
			public static boolean revX(SDFMemoryLayout L)
			{
				return (
					   L == RowMajorRX
					|| L == RowMajorRXY
					|| L == AltRowMajorRX
					|| L == AltRowMajorRXY
				);
			}
			
			public static boolean revY(SDFMemoryLayout L)
			{
				return (
					   L == RowMajorRY
					|| L == RowMajorRXY
					|| L == AltRowMajorRY
					|| L == AltRowMajorRXY
				);
			}
		}
	
	/*
	 * SDF color type enumerators.
	 */	
	
		private enum SDFColorType
		{
			/**
			 * Each name also gives the field order of a color line, one letter per comma-separated
			 * value. sdfParseColorData handles H, S, V, L, R, G, B and W, while an X value is
			 * parsed and checked for sign but then ignored.
			 */
			HSV,
			HSL,
			W,
			RGB,
			RBG,
			GRB,
			GBR,
			BRG,
			BGR,
			RGBW,
			RBGW,
			GRBW,
			GBRW,
			BRGW,
			BGRW,
			WRGB,
			WRBG,
			WGRB,
			WGBR,
			WBRG,
			WBGR,
			RGBX,
			RBGX,
			GRBX,
			GBRX,
			BRGX,
			BGRX,
			XRGB,
			XRBG,
			XGRB,
			XGBR,
			XBRG,
			XBGR
		}
	
	/*
	 * Simulation data file parameters.
	 */
	
		private static int sdfLineNumber = 0;
		
		/**
		 * Grid size in LEDs; both must be positive after parsing.
		 */
		private static int xSize = 0;
		private static int ySize = 0;
		/**
		 * After sdfParse, lSize is the pixel pitch of one LED cell and nSize is its margin unit.
		 * For a file value of 3, nSize is 3 and lSize is 30 + 2*3 = 36.
		 */
		private static int lSize = 0;
		private static int nSize = 0;
		/**
		 * Timer period in milliseconds, which is the file value times 10.
		 */
		private static int delayMS = 0;
		private static boolean loopFrame = false;
		/**
		 * -1 keeps the window open after a noloop run ends. Otherwise exitCnt counts the paints
		 * made after the last frame, and the process exits once it exceeds exitDelay; with 0, the
		 * first such paint exits.
		 */
		private static int exitDelay = -1;
		private static int exitCnt = 0;
	
		/**
		 * Canvas pixel size, computed in main from the grid and LED size.
		 */
		private static int cWidth = 0;
		private static int cHeight = 0;
	
		/**
		 * One Color[ySize][xSize] per frame, indexed [row][column], where a null cell means the
		 * LED is off. frameCnt is the index of the next frame to paint.
		 */
		private static List<Color[][]> colorData = new ArrayList<Color[][]>();
		private static int frameCnt = 0;
	
	/*
	 * Canvas (main graphics panel) class.
	 */
	
		private static class Canvas extends JPanel implements ActionListener
		{
			
			/**
			 * Called on each timer tick; sync pushes the repaint to the screen so that frames keep
			 * pace with the timer.
			 */
			public void actionPerformed(ActionEvent EV)
			{
				repaint();
				getToolkit().sync();
			}
			
			protected void paintComponent(Graphics G)
			{
				// Handles running past the last frame: loop mode wraps to frame 0, otherwise the
				// last frame is held and exit paints are counted.
				if(frameCnt >= colorData.size())
				{
					if(loopFrame) frameCnt = 0;
					else
					{
						frameCnt = colorData.size() - 1;
						if(exitDelay >= 0)
						{
							++exitCnt;
							if(exitCnt > exitDelay) System.exit(0);
						}
					}
				}
				
				// frameCnt advances once per paint, and every repaint shows the next frame.
				Color[][] d = colorData.get(frameCnt++);
				
				// Centers the grid when the panel is larger than the canvas size; otherwise it is
				// drawn from the origin.
				Dimension DS = getSize();
				int xPos = 0;
				int yPos = 0;
				if(DS.width > cWidth) xPos = (DS.width - cWidth) / 2;
				if(DS.height > cHeight) yPos = (DS.height - cHeight) / 2;
				
				// Sizes derived from the LED geometry. With lSize 36 and nSize 3: b=33 (LED
				// diameter), b1=6 (body inset), b2=1 (corner arc), y1=9 (lens inset) and x1=10
				// (dark core inset).
				int b = lSize - nSize;
				int b1 = nSize * 2;
				int b2 = nSize / 2;
				int b3 = nSize * 3;
				int x1 = b3 + 1;
				int y1 = b3;
				
				Color hullcolor = new Color(64, 64, 64);
				Color kernelcolor = new Color(96, 96, 96);
				Color innercolor = new Color(128, 128, 128);
				
				Color bcolor = new Color(96, 96, 96);
				Color bcolor2 = new Color(0, 0, 0);
				
				// The gray LED housing goes into bf and the colored glow into bf2. The two are
				// added pixel by pixel below so the glow brightens the housing instead of hiding
				// it.
				BufferedImage bf = new BufferedImage(DS.width, DS.height, BufferedImage.TYPE_3BYTE_BGR);
				BufferedImage bf2 = new BufferedImage(DS.width, DS.height, BufferedImage.TYPE_3BYTE_BGR);
				
				Graphics2D bfg = ((Graphics2D)bf.getGraphics());
				Graphics2D bfg2 = ((Graphics2D)bf2.getGraphics());
				
				bfg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				bfg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				for(int y = 0; y < ySize; ++y)
					for(int x = 0; x < xSize; ++x)
					{
						// Top-left corner of the cell, shifted by a margin of 2*nSize. For
						// example, x=2, xPos=0, lSize=36 and nSize=3 give lX=78.
						int lX = xPos + x * lSize + (nSize * 2);
						int lY = yPos + y * lSize + (nSize * 2);
						
						Color c = d[y][x];
						
						int bx = lX + b1;
						int by = lY + b1;
						
						// Body side length; with b=33 and b1=6 it is 21.
						int bxs = b - b1 * 2;
						int bys = b - b1 * 2;
						
						// The two lead strips stick out lSize/10 past each side of the body and
						// lie in its top and bottom fifths. With bys=21: ey=by+2, eyt=4, ey2=by+15
						// and ext=21+6=27.
						int ex = bx - lSize / 10;
						int ey = by + (bys + 5) / 10;
						
						int ey2 = by + bys - bys / 5 - (bys + 5) / 10;
						
						int ext = bxs + (lSize / 10 * 2);
						int eyt = bys / 5;
						
						bfg.setColor(hullcolor);
						
						// The hull strips are one pixel wider on each side and the kernel is drawn
						// over them, which leaves a one-pixel hull edge at the strip ends.
						bfg.fillRect(ex - 1, ey, ext + 2, eyt);
						bfg.fillRect(ex - 1, ey2, ext + 2, eyt);
					
						bfg.setColor(kernelcolor);
					
						bfg.fillRect(ex, ey, ext, eyt);
						bfg.fillRect(ex, ey2, ext, eyt);
					
						bfg.fillRoundRect(bx, by, bxs, bys, b2, b2);
						
						bfg.setColor(innercolor);
						
						bfg.fillRoundRect(bx + 1, by + 1, bxs - 2, bys - 2, b2, b2);
						
						bfg.setColor(bcolor);
						
						// A gray disc inset by y1, then a black disc inset one pixel more, which
						// leaves a one-pixel gray ring around the lens.
						bfg.fillOval(lX + y1, lY + y1, b - y1 * 2, b - y1 * 2);
						
						bfg.setColor(bcolor2);
				    
						bfg.fillOval(lX + x1, lY + x1, b - x1 * 2, b - x1 * 2);
					
						// An off LED keeps its housing but gets no glow.
						if(c == null) continue;
					
						Color c1 = c.darker();
						Color c2 = c1.darker();
						Color c3 = c2.darker();
						
						// Concentric discs, each inset 2 pixels from the last and brighter going
						// inward, ending with the full color at inset y1. With b=33 the diameters
						// are 33, 29, 25, 21 and 15.
						bfg2.setColor(c3.darker());
				    
						bfg2.fillOval(lX + 0, lY + 0, b - 0, b - 0);
						bfg2.setColor(c3);
						bfg2.fillOval(lX + 2, lY + 2, b - 4, b - 4);
						bfg2.setColor(c2);
						bfg2.fillOval(lX + 4, lY + 4, b - 8, b - 8);
						bfg2.setColor(c1);
						bfg2.fillOval(lX + 6, lY + 6, b - 12, b - 12);
						bfg2.setColor(c);
						bfg2.fillOval(lX + y1, lY + y1, b - y1 * 2, b - y1 * 2);
					}
				
				// Adds the housing and glow channels and clamps each at 255, writing the result
				// back into bf. For example, 96 + 200 gives 255.
				for(int y = 0; y < DS.height; ++y)
					for(int x = 0; x < DS.width; ++x)
					{
						int rgb = bf.getRGB(x, y);
						int rgb2 = bf2.getRGB(x, y);
						
						int r = (rgb >> 16) & 0xFF;
						int g = (rgb >> 8) & 0xFF;
						int bl = rgb & 0xFF;
						
						int r2 = (rgb2 >> 16) & 0xFF;
						int g2 = (rgb2 >> 8) & 0xFF;
						int bl2 = rgb2 & 0xFF;
						
						r += r2;
						g += g2;
						bl += bl2;
						
						bf.setRGB(x, y, (r >= 255 ? 255 : r) << 16 | (g >= 255 ? 255 : g) << 8 | (bl >= 255 ? 255 : bl));
					}
				
				// Clears the panel with its black background before the composed image, which is
				// the full panel size, is drawn over it.
				super.paintComponent(G);
				
				G.drawImage(bf, 0, 0, null);
			}
		}
	
	/*
	 * Main window & graphics panel.
	 */
	
		private static JFrame mainWindow = null;
		private static Canvas canvas = null;
	
	/*
	 * Error reporting.
	 */
	
		private static void printErrorAndExit(String M)
		{
			// sdfLineNumber counts every physical line read so far, including blank and comment
			// lines, so it matches the file's own line numbering.
			System.out.print("\nLEDSimulator: *** [#");
			System.out.print(Integer.toString(sdfLineNumber) + "] ERROR \"" + M);
			System.out.println("\"\n");
			
			System.exit(-1);
		}
	
	/*
	 * String to integer conversion.
	 */
	
		private static int parseInt(String S)
		{
			// printErrorAndExit ends the process, so the final return 0 only satisfies Java's rule
			// that every path returns a value.
			try
			{
				return Integer.parseInt(S);
			}
			catch(NumberFormatException e)
			{
				printErrorAndExit("Invalid integer value!");
			}
			
			return 0;
		}
	
	/*
	 * CIE 1931 lightness mapping.
	 */

		private static float cie1931Lightness(int val)
		{
			// Maps 0..255 to CIE L* lightness scaled to 0..1 and clamped, for use as a float Color
			// channel. For example, 128 gives 0.502 → cube root 0.7947 → 116*0.7947-16 ≈ 76.2 →
			// 0.762, and 1 falls in the linear part: 903.3*0.00392 ≈ 0.035.
			double ll, l;
			
			ll = val / 255.0;
			
			if(ll <= 0.008856) l = 903.3 * ll;
			else l = 116.0 * Math.pow(ll, 1.0 / 3.0) - 16.0;
			
			l /= 100.0;
			
			if(l < 0.0) return 0.0f;
			if(l > 1.0) return 1.0f;
			
			return (float)l;
		}
	
	/*
	 * HSV to RGB color conversion.
	 */
	
		private static Color fromHSV(int h, int s, int v)
		{
			// Integer HSV, with h in degrees and s and v on a 0..200 scale. h0 is the 60-degree
			// sector, q is the lowest channel, t is the rising ramp and f is reused as the falling
			// ramp. For example, h=90, s=200, v=200 gives h0=1, q=0, t=f=100, so r=100, g=200, b=0
			// before scaling to 0..255.
			int h0, r, g, b;
			int f, q, t;

			h0 = h / 60; f = h - h0 * 60;
			q = v * (200 - s) / 200;
			t = (v - q) * f / 60 + q;
			f = (v - q) * (60 - f) / 60 + q;
			
			r = g = b = 0;
			// h=360 gives h0=6 and f=0, so it is handled as sector 0 and gives the same color as
			// h=0.
			switch (h0 < 6 ? h0 : 0)
			{
				case 0: r = v; g = t; b = q; break;
				case 1: r = f; g = v; b = q; break;
				case 2: r = q; g = v; b = t; break;
				case 3: r = q; g = f; b = v; break;
				case 4: r = t; g = q; b = v; break;
				case 5: r = v; g = q; b = f; break;
			}
			
			return new Color(
				cie1931Lightness(r * 255 / 200),
				cie1931Lightness(g * 255 / 200),
				cie1931Lightness(b * 255 / 200)
			);
		}
	
	/*
	 * HSL to RGB color conversion.
	 */
	
		private static Color fromHSL(int h, int s, int l)
		{
			// Converts HSL to HSV on the same 0..200 scales. For example, l=100 and s=200 give
			// v=200 and s2=400-100*400/200=200, which is full saturation.
			int v, s2;

			v = l + s * Math.min(l, 200 - l) / 200;
			s2 = v != 0 ? 400 - l * 400 / v : 0;
			
			return fromHSV(h, s2, v);
		}
	
	/*
	 * Simulation data file parser.
	 */
	
		private static void sdfCheckForPrematureEOF(String F, String S)
		{
			if(S == null) printErrorAndExit("Premature end of file in simulation data file!");
		}
		
		/**
		 * Returns the next line that still has content after trimming and removing everything from
		 * the first #. It returns null at end of file or on a read error. For example, "  12  #
		 * width" becomes "12".
		 */
		private static String sdfReadLine(BufferedReader BR)
		{
			String b;
			
			while(true)
			{
				try
				{
					b = BR.readLine();
					++sdfLineNumber;
					
					if(b != null)
					{
						b = b.trim();
						if(!b.isEmpty() && b.charAt(0) != '#')
						{
							b = b.split("#")[0].trim();
							if(!b.isEmpty()) break;
						}
					}
					else break;
				}
				catch(Exception e)
				{
					b = null;
					break;
				}
			}
			
			return b;
		}
		
		/**
		 * The number of comma fields must equal the number of letters in T, and negative values
		 * are rejected. HSV and HSL limit h to 360 and s, v and l to 200. For the other types, W
		 * is added to each of R, G and B, and each sum must stay at or below 255; for example,
		 * RGBW "10,20,30,5" gives 15,25,35. A zero v or l, or an all-zero sum, returns null,
		 * meaning off.
		 */
		private static Color sdfParseColorData(String T, String S)
		{
			String[] s = S.split(",");
			
			if(s.length != T.length())
				printErrorAndExit("Invalid color data definition for \"" + T + "\" color type!");
		
			int h = 0;
			int s2 = 0;
			int v = 0;
			int l = 0;
			int r = 0;
			int g = 0;
			int b = 0;
			int w = 0;
			
			for(int i = 0; i < T.length(); ++i)
			{
				int val = parseInt(s[i].trim());
				
				if(val < 0)
					printErrorAndExit("Invalid color data value for \"" + T + "\" color type!");
				
				switch(T.charAt(i))
				{
					case 'H': h = val; break;
					case 'S': s2 = val; break;
					case 'V': v = val; break;
					case 'L': l = val; break;
					case 'R': r = val; break;
					case 'G': g = val; break;
					case 'B': b = val; break;
					case 'W': w = val; break;
				}
			}
			
			int r2 = r + w;
			int g2 = g + w;
			int b2 = b + w;
			
			if(T.equals("HSV") || T.equals("HSL"))
			{
				if(h > 360 || s2 > 200 || v > 200 || l > 200)
					printErrorAndExit("Invalid color data value for \"" + T + "\" color type!");
			}
			else {
				if(r2 > 255 || g2 > 255 || b2 > 255)
				printErrorAndExit("Invalid color data value for \"" + T + "\" color type!");
			}
		
			if(T.equals("HSV"))
			{
				if(v == 0) return null;
				return fromHSV(h, s2, v);
			}
			
			if(T.equals("HSL"))
			{
				if(l == 0) return null;
				return fromHSL(h, s2, l);
			}
			
			if(r2 == 0 && g2 == 0 && b2 == 0) return null;
			
			return new Color(
				cie1931Lightness(r2),
				cie1931Lightness(g2),
				cie1931Lightness(b2)
			);
		}
		
		/**
		 * Header lines must come in a fixed order, followed by frames. Each frame has ySize*xSize
		 * lines, in row order and then column order, and parsing stops cleanly only at end of file
		 * on a frame boundary.
		 */
		private static void sdfParse(String F, BufferedReader IS)
		{
			System.out.println("\nUsing simulation data file \"" + F + "\" ...");
			
			String s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			SDFMemoryLayout sdfMemoryLayout = null;
			
			try
			{
				sdfMemoryLayout = SDFMemoryLayout.valueOf(s);
			}
			catch(Exception e)
			{
				printErrorAndExit("Unsupported memory layout!");
			}
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			try
			{
				SDFColorType.valueOf(s);
			}
			catch(Exception e)
			{
				printErrorAndExit("Unsupported color type!");
			}
			
			String colorType = s;
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			xSize = parseInt(s);
			if(xSize <= 0) printErrorAndExit("Invalid X size!");
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			ySize = parseInt(s);
			if(ySize <= 0) printErrorAndExit("Invalid Y size!");
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			lSize = parseInt(s);
			
			if(lSize == 0) lSize = DEFAULT_LED_SIZE;
			
			if(lSize < MINIMUM_LED_SIZE || lSize > MAXIMUM_LED_SIZE)
				printErrorAndExit("Invalid LED size!");
			
			// For a file value of 3: lSize 30 → nSize 3 → lSize 36.
			lSize *= 10;
			nSize = lSize / 10;
			lSize += (nSize * 2);
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			delayMS = parseInt(s);
			if(delayMS <= 0) printErrorAndExit("Invalid frame delay!");
			
			// The file gives the delay in tens of milliseconds, so 5 becomes 50 ms.
			delayMS *= 10;
			
			s = sdfReadLine(IS);
			sdfCheckForPrematureEOF(F, s);
			
			// Splitting on a single space means "noloop  5" yields three fields and is rejected as
			// an invalid loop mode.
			if(s.equals("loop")) loopFrame = true;
			else {
				String[] s0 = s.split(" ");
				
				if(s0[0].equals("noloop") && s0.length <= 2)
				{
					if(s0.length == 2)
					{
						exitDelay = parseInt(s0[1].trim());
						if(exitDelay < 0)
							printErrorAndExit("Invalid exit delay value for \"noloop\" loop mode!");
					}
				}
				else printErrorAndExit("Invalid loop mode!");
			}
			
			while(true)
			{
				for(int y = 0; y < ySize; ++y)
					for(int x = 0; x < xSize; ++x)
					{
						s = sdfReadLine(IS);
						
						// A clean end of file is accepted only at the start of a frame after the
						// first. A frame array is created only when its first cell line exists,
						// so colorData never holds a partly filled frame.
						if(y == 0 && x == 0)
						{
							if(colorData.isEmpty()) sdfCheckForPrematureEOF(F, s);
							if(s == null)
							{
								System.out.println("");
								return;
							}
							colorData.add(new Color[ySize][xSize]);
						}
						else sdfCheckForPrematureEOF(F, s);
						
						Color[][] c = colorData.get(colorData.size() - 1);
						
						// Mirroring uses the loop position. The Alt layouts then flip odd rows
						// based on the unmirrored y; for example, with AltRowMajor, xSize 4, y=1
						// and x=0, the value is stored at column 3.
						int x_ = SDFMemoryLayout.revX(sdfMemoryLayout) ? xSize - 1 - x : x;
						int y_ = SDFMemoryLayout.revY(sdfMemoryLayout) ? ySize - 1 - y : y;
						
						Color cc = sdfParseColorData(colorType, s);
						
						switch(sdfMemoryLayout)
						{
							case RowMajor: case RowMajorRX:
							case RowMajorRY: case RowMajorRXY:
								c[y_][x_] = cc;
								break;
							case AltRowMajor: case AltRowMajorRX:
							case AltRowMajorRY: case AltRowMajorRXY:
								if((y & 1) == 1) c[y_][xSize - 1 - x_] = cc;
								else c[y_][x_] = cc;
								break;
						}
					}
			}
		}
		
	/*
	 * Main function.
	 */
	
		public static void main(String[] arg) throws Exception
		{
			// Exactly one argument, the data file path, is required.
			if(arg.length != 1)
			{
				System.out.println("\n");
				System.out.println("Usage: LED Simulator <simulation_data_file>");
				System.out.println("\n");
				return;
			}
			String F = arg[0];
			
			BufferedReader IS = new BufferedReader(new FileReader(new File(F)));
			
			// Fills every static field that the window sizing and Canvas read below.
			sdfParse(arg[0], IS);
			
			IS.close();
			
			mainWindow = new JFrame("LED Simulator (" + F + ")");
			
			mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			mainWindow.getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			// xSize cells plus a margin of 2*nSize plus 2 pixels. For example, 8 LEDs with lSize
			// 36 and nSize 3 give 288+6+2=296.
			cWidth = xSize * lSize + nSize * 2 + 2;
			cHeight = ySize * lSize + nSize * 2 + 2;
			
			canvas = new Canvas();
			
			canvas.setDoubleBuffered(true);
			
			canvas.setBackground(Color.BLACK);
			
			canvas.setMinimumSize(new Dimension(cWidth, cHeight));
			canvas.setPreferredSize(new Dimension(cWidth, cHeight));
			
			JScrollPane scrollPane = new JScrollPane(
				canvas,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
			);
			
			scrollPane.getViewport().setMinimumSize(new Dimension(cWidth, cHeight));
			scrollPane.getViewport().setPreferredSize(new Dimension(cWidth, cHeight));
			
			mainWindow.add(scrollPane);
			
			// The window starts always on top. This listener clears that state and removes itself
			// only when focus is lost more than 250 ms after the last focus change, so a quick
			// focus flicker at startup does not clear it.
			mainWindow.addWindowFocusListener(
				new WindowFocusListener()
				{
					private long timestamp = 0;
					
					public void windowGainedFocus(WindowEvent EV)
					{
						timestamp = System.currentTimeMillis();
					}
					
					public void windowLostFocus(WindowEvent EV)
					{
						long t = System.currentTimeMillis();
						if((t - timestamp) > 250)
						{
							mainWindow.setAlwaysOnTop(false);
							mainWindow.removeWindowFocusListener(this);
						}
						timestamp = t;
					}
				}
			);
			
			// Enter or Escape pressed anywhere in the window runs the Exit action.
			mainWindow.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Exit"
			);
			mainWindow.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Exit"
			);
			mainWindow.getRootPane().getActionMap().put(
				"Exit",
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent EV)
					{
						System.exit(0);
					}
				}
			);
			
			// pack comes first so that the insets and scrollbar sizes read below are the laid-out
			// values.
			mainWindow.setAlwaysOnTop(true);
			
			mainWindow.pack();
			
			Insets insets1 = mainWindow.getInsets();
			Insets insets2 = scrollPane.getInsets();
			
			// Adds the frame insets, scroll pane insets and scrollbar thickness to the canvas
			// size, then caps the window at 600 by 425.
			int a = (
				  insets1.left
				+ insets1.right
				+ insets2.left
				+ insets2.right
				+ scrollPane.getVerticalScrollBar().getSize().width
			);
			int b = (
				  insets1.top
				+ insets1.bottom
				+ insets2.top
				+ insets2.bottom
				+ scrollPane.getHorizontalScrollBar().getSize().height
			);
			
			int w = cWidth + a;
			int h = cHeight + b;
			
			if(w > 600) w = 600;
			if(h > 425) h = 425;
			
			mainWindow.setMinimumSize(new Dimension(w, h));
			mainWindow.setPreferredSize(new Dimension(w, h));
			
			// Display the window.
			
			mainWindow.setVisible(true);
			
			// The Timer runs on the Swing event thread and calls canvas.actionPerformed every
			// delayMS milliseconds.
			new Timer(delayMS, canvas).start();
			
			// Reads standard input on its own thread; an LF, CR or ESC byte exits the process, and
			// read exceptions are ignored.
			new Thread()
			{
				public void run()
				{
					while(true)
					{
						Thread.yield();
						try
						{
							int ch = System.in.read();
							if(ch == '\n' || ch == '\r' || ch == 0x1B) System.exit(0);
						} catch(Exception e) {}
					}
				}
			}.start();
		}
}
