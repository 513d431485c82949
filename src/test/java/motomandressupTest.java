/*
 * Tests motomandressup from end to end. Each case writes a small JBI job and a property file into
 * a temporary folder, runs the program on them and checks the job line by line. Properties start
 * with fixed pulse settings for joints 1 to 6, then per-test extra lines, then tool profiles and
 * activities whose tags match the job's C00000 to C00002 references. The job file is both input
 * and result, so write must run before each call, and the untouched job is expected in a backup
 * file beside it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class motomandressupTest
{
	/**
	 * Each test gets a fresh folder, so the fixed file names never collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The blank line is expected to vanish, and the ARCON after the second move is expected on a
	 * line of its own.
	 */
	static final String PROGRAM = "NOP\nMOVJ C00000 VJ=50.00\n\nMOVL C00001 V=100.0 ARCON\nMOVL C00002 V=100.0\nARCOF\n";
	/**
	 * Joint 7 is a translational rail axis with PulseValue 2, which makes the tests expect base BC
	 * tags and a base count of 3 in NPOS.
	 */
	static final String BASE = "ResourceParameter.PulseValue.7:2\nResourceParameter.ZeroValue.7:0\n"
		+ "AuxJoint.7:a,Translational,RailTrackGantry\n";

	//----------------------------------------------------------------------
	// joints 1-6 at PulseValue 1000 and ZeroValue 0, the extra lines, two tools and three activities
	static String props(String extra)
	{
		StringBuilder sb = new StringBuilder();
		for(int ii=1; ii<=6; ii++)
			sb.append("ResourceParameter.PulseValue." + ii + ":1000\nResourceParameter.ZeroValue." + ii + ":0\n");
		// Gripper is the second tool profile, so C00002 is the only position expected to switch
		// the tool number.
		return sb + extra + "ToolProfile.1:Torch\nToolProfile.2:Gripper\n"
			+ activity("C00000", "00000", "0 90 -90 45 0 0 0.5 1 10", "Torch")
			+ activity("C00001", "00001", "10 20 30 40 50 60 1.0 2 20", "Torch")
			+ activity("C00002", "00002", "-10 -20 -30 -40 -50 -60 1.5 3 30", "Gripper");
	}

	static String activity(String tag, String posReg, String joints, String tool)
	{
		// The first six joint values feed the robot tag, and the later ones feed the auxiliary
		// tags in the tests below.
		return "DNBRobotMotionActivity.ActivityName:" + tag + "\nDNBRobotMotionActivity.TagName:" + tag + "\n"
			+ "DNBRobotMotionActivity@PosReg:" + posReg + "\nDNBRobotMotionActivity.JointPosition:" + joints + "\n"
			+ "ToolProfile.ProfileName:" + tool + "\n";
	}

	File output()
	{
		return new File(folder.getRoot(), "PROGRAM1.JBI");
	}

	// writes PROGRAM1.JBI and props.txt and returns the path of the property file
	String write(String props) throws Exception
	{
		File in = new File(folder.getRoot(), "props.txt");
		Files.write(output().toPath(), PROGRAM.getBytes(StandardCharsets.UTF_8));
		Files.write(in.toPath(), props.getBytes(StandardCharsets.UTF_8));
		return in.getPath();
	}

	// runs the program on the written files and returns the rewritten job
	List<String> run(String props) throws Exception
	{
		// The job path comes first and the property path second; the job file is rewritten in
		// place, so it is read back from output().
		motomandressup.main(new String[] { output().getPath(), write(props) });
		return Files.readAllLines(output().toPath(), StandardCharsets.UTF_8);
	}

	//----------------------------------------------------------------------
	@Test
	public void dressUpRewritesTheJobInPlaceAndKeepsABackup() throws Exception
	{
		// Date stamps taken before and after the run allow for the minute changing during it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String before = "///DATE " + format.format(new Date());
		List<String> lines = run(props(BASE));
		String after = "///DATE " + format.format(new Date());

		assertEquals("VERSION INFO START", lines.get(0));
		assertEquals("VERSION INFO END", lines.get(3));
		// The job name drops the folder and the extension, while the DATA FILE line uses a
		// lowercase .jbi.
		assertEquals(Arrays.asList("DATA FILE START PROGRAM1.jbi", "/JOB", "//NAME PROGRAM1", "//POS",
			"///NPOS 3,3,0,0,0,0", "///TOOL 0", "///POSTYPE PULSE", "///PULSE"), lines.subList(4, 12));
		int inst = lines.indexOf("//INST");
		assertTrue(lines.get(inst + 1).equals(before) || lines.get(inst + 1).equals(after));
		assertEquals("DATA FILE END", lines.get(lines.size() - 1));
		File backup = new File(folder.getRoot(), "NRLProgramFileOriginal.tmp");
		assertEquals(PROGRAM, new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));

		// a short output name without a folder part, run from the folder that holds it and props.txt
		Files.write(new File(folder.getRoot(), "P1.JBI").toPath(), "NOP\n".getBytes(StandardCharsets.UTF_8));
		// Deleting the backup first makes the later check prove that a new one was written for
		// P1.JBI.
		Files.delete(backup.toPath());
		// A separate JVM gets a real working directory, so the relative names resolve against the
		// temporary folder.
		Process java = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "motomandressup", "P1.JBI", "props.txt")
			.directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, java.waitFor());
		assertTrue(Files.readAllLines(new File(folder.getRoot(), "P1.JBI").toPath()).contains("//NAME P1.JBI"));
		assertEquals("NOP\n", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void robotPositionsWriteEachTagOnceAndTheToolWhereItChanges() throws Exception
	{
		// A second C00001 activity checks that a repeated tag yields only one position line.
		List<String> lines = run(props(BASE) + activity("C00001", "00001", "1 1 1 1 1 1 1", "Torch"));

		int first = lines.indexOf("C00000=0,250,-250,125,0,0");
		// At 1000 pulses per 360 degrees, 90 gives 250 and 10 gives 27.8, rounded to 28. ///TOOL 1
		// comes before the Gripper position, and ///TOOL 0 restores the first tool before the base
		// positions.
		assertEquals(Arrays.asList("C00000=0,250,-250,125,0,0", "C00001=28,56,83,111,139,167", "///TOOL 1",
			"C00002=-28,-56,-83,-111,-139,-167", "///TOOL 0", "BC00000=1000"), lines.subList(first, first + 6));
		assertEquals(1, lines.stream().filter(l -> l.startsWith("C00001=")).count());
	}

	@Test
	public void baseAndStationAxesGetTheirPositionsCountsAndTags() throws Exception
	{
		// Without joint 7 there are no base positions, so NPOS shows 0 for the base and moves get
		// no BC tag.
		List<String> lines = run(props(""));
		assertTrue(lines.contains("///NPOS 3,0,0,0,0,0"));
		assertTrue(lines.contains("MOVJ C00000 VJ=50.00"));

		lines = run(props(BASE + "ResourceParameter.PulseValue.8:3600\nResourceParameter.ZeroValue.8:10\n"
			+ "AuxJoint.8:b,Rotational,WorkpiecePositioner\n"
			+ "ResourceParameter.PulseValue.9:360\nResourceParameter.ZeroValue.9:0\n"
			+ "AuxJoint.9:c,Rotational,EndOfArmTooling\n"));
		assertTrue(lines.contains("///NPOS 3,3,3,0,0,0"));
		// For C00002, 1.5 on the rail at PulseValue 2 gives 3000; joint 8 gives 3 times 3600/360
		// plus zero value 10, which is 40, and joint 9 gives 30.
		assertTrue(lines.contains("BC00002=3000"));
		assertTrue(lines.contains("EC00002=40,30"));
		assertTrue(lines.contains("MOVJ C00000 BC00000 EC00000 VJ=50.00"));
	}

	@Test
	public void instructionsGetTagsAndArcOnALineOfItsOwn() throws Exception
	{
		List<String> lines = run(props(BASE + "ResourceParameter.Header_Attr:SC,RW,RJ\n"));

		int inst = lines.indexOf("//INST");
		// The attribute line is expected directly after the date line that follows //INST.
		assertEquals("///ATTR SC,RW,RJ", lines.get(inst + 2));
		// The move that carried ARCON keeps a trailing space where the keyword was split off.
		assertEquals(Arrays.asList("///GROUP1 RB1", "NOP", "MOVJ C00000 BC00000 VJ=50.00", "MOVL C00001 BC00001 V=100.0 ",
			"ARCON", "MOVL C00002 BC00002 V=100.0", "ARCOF", "END", "DATA FILE END"), lines.subList(inst + 3, lines.size()));
	}

	@Test
	public void jointValuesConvertToRoundedPulsesByJointType() throws Exception
	{
		// The constructor is called directly, which gives access to the conversion without a full
		// rewrite.
		motomandressup dressup = new motomandressup(output().getPath(), write(props(BASE)));

		assertEquals("250", dressup.JointToEncoderConversion(1, 90));
		assertEquals("-250", dressup.JointToEncoderConversion(1, -90));
		assertEquals("-28", dressup.JointToEncoderConversion(1, -10));
		// Translational values scale by 1000 before the pulse factor, so -0.0003 gives -0.6, which
		// rounds to -1.
		assertEquals("3000", dressup.JointToEncoderConversion(7, 1.5));
		assertEquals("-1", dressup.JointToEncoderConversion(7, -0.0003));
		// joint 8 has no PulseValue or ZeroValue
		assertEquals("0", dressup.JointToEncoderConversion(8, 1));
	}

	@Test
	public void badParameterKeysAndAnActivityWithoutATagWriteErrorBlocks() throws Exception
	{
		// Index 0 lies below the first joint, and the Bad activity has no TagName line.
		List<String> lines = run(props(BASE + "ResourceParameter.PulseValue.0:5\nResourceParameter.ZeroValue.0:5\n"
			+ "DNBRobotMotionActivity.ActivityName:Bad\nDNBRobotMotionActivity@PosReg:00009\n"));

		// Parameter errors are expected at the top of the file, each in its own ERROR INFO block.
		assertEquals(Arrays.asList("ERROR INFO START", "Parameter PulseValue should start from 1.", "ERROR INFO END",
			"ERROR INFO START", "Parameter ZeroValue should start from 1.", "ERROR INFO END"), lines.subList(0, 6));
		// The activity without a tag is reported by its PosReg inside its own block.
		int error = lines.indexOf("ERROR DOWNLOADING POSITION INDEX: 00009");
		assertEquals("ERROR INFO START", lines.get(error - 1));
		assertEquals("ERROR INFO END", lines.get(error + 1));
	}
}
