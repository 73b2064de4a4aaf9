/*
 * Tests LEDSimulator two ways: end to end, by launching a child JVM with given arguments and stdin
 * and checking its merged output and exit code, and in process, by resetting its static parser
 * state through reflection, calling sdfParse on text in memory and inspecting the colour grids it
 * builds. head, write and run build the child's input file and launch it. run leaves the exit code
 * in rc, which each test reads right after the call. parse must clear the shared static fields
 * first, because every parse appends to the same list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs LEDSimulator as a user does, in a child JVM on the X display of the build command, and
// reads the parser's frames and the canvas's frame counter by reflection.
public class LEDSimulatorTest
{
	
	/*
	 * Child JVM that runs the program's main and then lists its windows.
	 */
	
		public static class Probe
		{
			/**
			 * The window listing runs only after LEDSimulator.main returns, so a visible window in
			 * this output shows that main leaves its frame open.
			 */
			public static void main(String[] arg) throws Exception
			{
				LEDSimulator.main(arg);
				for(Frame f : Frame.getFrames())
					System.out.println("window: " + f.getTitle() + " visible=" + f.isVisible());
			}
		}
	
	/*
	 * Helpers.
	 */
	
		@TempDir
		Path dir;
		
		/**
		 * Holds the exit code of the latest run call only, so it is checked before the next run
		 * overwrites it.
		 */
		private int rc;
		
		private static String head(String layout, String type, int x, int y, String mode)
		{
			return layout + "\n" + type + "\n" + x + "\n" + y + "\n0\n10\n" + mode + "\n";
		}
		
		private String write(String text) throws Exception
		{
			return Files.writeString(Files.createTempFile(dir, "t", ".sdf"), text).toString();
		}
		
		private String run(String input, String... arg) throws Exception
		{
			// Uses the running JVM's own java binary and a relative classpath, so the child finds
			// the classes only when the working directory is the project root.
			List<String> cmd = new ArrayList<String>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes" + File.pathSeparator + "target/test-classes"
			));
			cmd.addAll(List.of(arg));
			// Merging stderr into stdout lets tests match error messages and normal output with
			// one contains check.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try
			{
				// The child's stdin is not closed, so empty input sends nothing and "\n" acts as
				// pressing Enter on the console.
				p.getOutputStream().write(input.getBytes());
				p.getOutputStream().flush();
				assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the program did not exit");
				rc = p.exitValue();
				return new String(p.getInputStream().readAllBytes());
			}
			finally
			{
				// Kills the child when the timeout assertion fails, so a hung window does not
				// outlive the test.
				p.destroyForcibly();
			}
		}
		
		private static Field field(String name) throws Exception
		{
			Field f = LEDSimulator.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		
		@SuppressWarnings("unchecked")
		private static List<Color[][]> parse(String text) throws Exception
		{
			// The returned list is the static one itself, so the next parse clears it; callers
			// keep the frame arrays, not the list.
			List<Color[][]> d = (List<Color[][]>)field("colorData").get(null);
			d.clear();
			field("frameCnt").set(null, 0);
			field("loopFrame").set(null, false);
			// Resets frame position, loop flag and exit delay so one case's loop mode cannot carry
			// into the next.
			field("exitDelay").set(null, -1);
			Method m = LEDSimulator.class.getDeclaredMethod("sdfParse", String.class, BufferedReader.class);
			m.setAccessible(true);
			m.invoke(null, "test.sdf", new BufferedReader(new StringReader(text)));
			return d;
		}
	
	/*
	 * Jobs.
	 */
	
		@Test
		void usageWithoutOneFile() throws Exception
		{
			for(String[] arg : new String[][] { {"LEDSimulator"}, {"LEDSimulator", "a.sdf", "b.sdf"} })
			{
				assertTrue(run("", arg).contains("Usage: LED Simulator <simulation_data_file>"));
				assertEquals(0, rc);
			}
		}
		
		@Test
		void windowShowsFramesAndExits() throws Exception
		{
			String f = write(head("RowMajor", "RGB", 3, 2, "noloop 0") + "255,0,0\n0,255,0\n0,0,255\n1,2,3\n0,0,0\n9,9,9\n".repeat(2));
			assertTrue(run("", "LEDSimulatorTest$Probe", f).contains("window: LED Simulator (" + f + ") visible=true"));
			assertEquals(0, rc);
		}
		
		@Test
		void colorTypesMapChannelsThroughCie1931() throws Exception
		{
			String[][] cases = {
				{"GRB", "128,255,0", "255,194,0"},
				{"WRGB", "128,127,0,0", "255,194,194"},
				{"XRGB", "255,0,128,255", "0,194,255"},
				{"HSV", "120,200,200", "0,255,0"},
				{"HSL", "240,200,100", "0,0,255"},
			};
			for(String[] c : cases)
			{
				// Each case is one 1x1 frame. A grid is indexed [y][x]. In the GRB case the 255 in
				// the second position becomes red, and 128 comes out as 194.
				Color k = parse(head("RowMajor", c[0], 1, 1, "loop") + c[1] + "\n").get(0)[0][0];
				assertEquals(c[2], k.getRed() + "," + k.getGreen() + "," + k.getBlue(), c[0]);
			}
		}
		
		@Test
		void memoryLayoutsPlaceFileOrder() throws Exception
		{
			String body = "10\n20\n30\n40\n50\n60\n";
			Color[][] r = parse(head("RowMajor", "W", 3, 2, "loop") + body).get(0);
			Color[][] rx = parse(head("RowMajorRX", "W", 3, 2, "loop") + body).get(0);
			Color[][] ry = parse(head("RowMajorRY", "W", 3, 2, "loop") + body).get(0);
			Color[][] alt = parse(head("AltRowMajor", "W", 3, 2, "loop") + body).get(0);
			for(int y = 0; y < 2; ++y)
				for(int x = 0; x < 3; ++x)
				{
					// RX mirrors x, RY mirrors y, and AltRowMajor reverses only row 1: the fourth
					// value, 40, is r[1][0] but alt[1][2].
					assertEquals(r[y][x], rx[y][2 - x]);
					assertEquals(r[y][x], ry[1 - y][x]);
					assertEquals(r[y][x], alt[y][y == 1 ? 2 - x : x]);
				}
		}
		
		@Test
		void animationLoopsHoldsOrExits() throws Exception
		{
			Constructor<?> k = Class.forName("LEDSimulator$Canvas").getDeclaredConstructor();
			k.setAccessible(true);
			// Painting the canvas into an offscreen image drives the frame counter without showing
			// a window.
			JPanel canvas = (JPanel)k.newInstance();
			canvas.setSize(60, 60);
			BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
			for(String mode : new String[] {"loop", "noloop"})
			{
				parse(head("RowMajor", "RGB", 1, 1, mode) + "255,0,0\n0,0,255\n");
				for(int i = 0; i < 3; ++i) canvas.paint(img.getGraphics());
				// The third paint shows frame 0 again with loop, and holds frame 1 with noloop.
				assertEquals(mode.equals("loop") ? 1 : 2, field("frameCnt").get(null), mode);
			}
			// With "noloop 2" the child must exit by itself within run's 30-second limit.
			run("", "LEDSimulator", write(head("RowMajor", "RGB", 1, 1, "noloop 2") + "255,0,0\n0,0,255\n"));
			assertEquals(0, rc);
		}
		
		@Test
		void enterOnConsoleExits() throws Exception
		{
			String f = write(head("RowMajor", "RGB", 1, 1, "loop") + "255,0,0\n");
			assertTrue(run("\n", "LEDSimulator", f).contains("Using simulation data file"));
			assertEquals(0, rc);
		}
		
		@Test
		void malformedFilesReportTheirLine() throws Exception
		{
			String c = "# comment\n\n";
			String[][] cases = {
				{c + "RowMajorX\n", "3", "Unsupported memory layout!"},
				{head("RowMajor", "RGB", 1, 1, "loop") + c + "1,2\n", "10", "Invalid color data definition for \"RGB\" color type!"},
				{head("RowMajor", "WRGB", 1, 1, "loop") + c + "100,200,0,0\n", "10", "Invalid color data value for \"WRGB\" color type!"},
				{"RowMajor\nRGB\n1\n1\n0\n10\n" + c + "sometimes\n", "9", "Invalid loop mode!"},
				{head("RowMajor", "RGB", 2, 1, "loop") + "255,0,0\n" + c, "11", "Premature end of file in simulation data file!"},
				{head("RowMajor", "RGB", 2, 2, "loop") + c, "10", "Premature end of file in simulation data file!"},
			};
			for(String[] e : cases)
			{
				String out = run("", "LEDSimulator", write(e[0]));
				assertTrue(out.contains("LEDSimulator: *** [#" + e[1] + "] ERROR \"" + e[2] + "\""), out);
				// Every parse error makes the program exit with code 255.
				assertEquals(255, rc, out);
			}
		}
}
