/*
 * Converts a robot program file, rewriting it in place, into a Motoman job listing whose positions
 * are encoder pulse counts computed from a second file of "name:value" property lines. The
 * constructor reads both files, copies the program text to NRLProgramFileOriginal.tmp beside the
 * output, and scans the properties to fill per-axis resolution, zero offset, joint type, axis
 * counts, the tool list and the move count. It then truncates the output and calls WriteVersion,
 * WriteHeader, WritePositions and WriteProgram in that order, each appending its section through
 * one shared writer. JointToEncoderConversion reads the arrays filled by that scan, so its results
 * depend on the scan having run first.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class motomandressup {

	/**
	 * Non-empty lines of the original output file, in order; WriteProgram replays them as the
	 * instruction section.
	 */
	private ArrayList m_NRLProgram =  new ArrayList(1);
	/**
	 * Non-empty lines of the input property file, in order; WritePositions walks them once per
	 * axis section.
	 */
	private ArrayList m_V5Properties =  new ArrayList(1);
	private String m_ProgramName;
	
	/**
	 * Counts of AuxJoint lines by kind (rail, end-of-arm, positioner); they decide whether BC and
	 * EC columns and sections are written. A joint listed twice is counted twice.
	 */
	private int auxAxes = 0;
	private int extAxes = 0;
	private int posAxes = 0;
	private int moveCounter = 0;
	
	/**
	 * Per-axis tables indexed by 1-based axis number minus one: six robot axes plus up to six
	 * extra. An unset resolution or offset stays NaN, which makes the converted pulse 0.
	 */
	private double[] resolution = new double[12];
	private double[] zeroOffset = new double[12];
	private String[] jointType = new String[12];
	/**
	 * Text for the ///ATTR line, replaced by a ResourceParameter.Header_Attr property.
	 */
	private String header_attr = "SC,RW";
	
	/**
	 * Value of the first ToolProfile.ProfileName line; it sets the header tool and is the starting
	 * point for tool-change detection.
	 */
	private String firstTool = "";
	
	/**
	 * Names from "ToolProfile.<n>:" lines in file order; a tool's number is its position here, or
	 * -1 when the name is absent.
	 */
	private ArrayList toolProfileList =  new ArrayList(1);
	
	public static void main(String[] parameters) throws NumberFormatException
	{
		// The first argument is the file that is both read as the program and then overwritten;
		// the second is the property file.
		String outputFileName = parameters[0];
		String inputFileName = parameters[1];
		
		new motomandressup(outputFileName, inputFileName);
	}
	
	//----------------------------------------------------------------------
	public motomandressup(String OutputFileName, String InputFileName)
	{
		for(int ii=0; ii<resolution.length; ii++)
			resolution[ii] = Double.NaN;
		for(int ii=0; ii<zeroOffset.length; ii++)
			zeroOffset[ii] = Double.NaN;
		for(int ii=0; ii<jointType.length; ii++)
			jointType[ii] = "Rotational";
		
		File f = new File(OutputFileName);
		// The first 8 characters of the file name, or all of a shorter one, name the job.
		m_ProgramName = f.getName().substring(0,Math.min(8, f.getName().length()));
		// The backup lands in the output file's directory and is overwritten on each run.
		String NRLProgramFileName = f.getAbsoluteFile().getParent() + File.separator + "NRLProgramFileOriginal.tmp";
		
		try
		{
			String[] propertyComponents = {"", "", ""};
			String[] lineParts = {"", ""};
			int lineno;
			
			// The output file is read completely before it is truncated at the reopen below, so
			// its content survives only in memory and in the backup.
			BufferedReader outputFile = new BufferedReader(new FileReader(OutputFileName));
			BufferedReader inputFile = new BufferedReader(new FileReader(InputFileName));
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(NRLProgramFileName, false));
			
			// copy the NRL program from the output file to a backup and keep its non-empty lines
			String line = outputFile.readLine();
			lineno = 0;
			while(line != null)
			{
				// The backup keeps empty lines too, while the in-memory list drops them.
				bw.write(line + "\n");
				
				if(line.equals(""))
				{
					line = outputFile.readLine();
					continue;
				}
				
				// lineno always equals the list size, so this appends.
				m_NRLProgram.add(lineno, line);
				
				lineno++;
				line = outputFile.readLine();
			}
			outputFile.close();
			bw.close();
			
			// Truncation happens only now, after the program text is held in memory.
			bw = new BufferedWriter(new FileWriter(OutputFileName, false));
			
			// get all the properties
			line = inputFile.readLine();
			lineno = 0;
			while(line != null)
			{
				if(line.equals(""))
				{
					line = inputFile.readLine();
					continue;
				}
				
				m_V5Properties.add(lineno, line);
				
				if (line.startsWith("DNBRobotMotionActivity.ActivityName:")) {
					// Each activity-name line counts as one robot position for the ///NPOS header.
					moveCounter++;
				}
				else if (line.startsWith("ToolProfile.ProfileName:") && firstTool.equals("")) {
					// Splitting with limit 2 keeps any later colons inside the tool name.
					firstTool = line.split(":", 2)[1];
				}
				else if(line.startsWith("ResourceParameter."))
				{
					int idx = line.indexOf('.');
					// Drops the "ResourceParameter." prefix, so
					// "ResourceParameter.PulseValue.3:1024" becomes "PulseValue.3:1024", which
					// sets resolution[2] to 1024.
					line = line.substring(idx + 1);
					if(line.startsWith("PulseValue."))
					{
						idx = line.indexOf('.');
						propertyComponents = line.substring(idx + 1).split( ":" , 2);
						idx = Integer.parseInt(propertyComponents[0]);
						// Index 0 or below writes an error block ahead of the version section; an
						// index above 12 throws ArrayIndexOutOfBoundsException, which ends the
						// conversion in the catch below, and a non-integer value throws
						// NumberFormatException out of the constructor.
						if(idx>0)
							resolution[idx-1] = Integer.parseInt(propertyComponents[1]);
						else
						{
							bw.write("ERROR INFO START\n");
							bw.write("Parameter PulseValue should start from 1.\n");
							bw.write("ERROR INFO END\n");
						}
					}
					if(line.startsWith("ZeroValue."))
					{
						idx = line.indexOf('.');
						propertyComponents = line.substring(idx + 1).split(":" , 2);
						idx = Integer.parseInt(propertyComponents[0]);
						if(idx>0)
							zeroOffset[idx-1] = Integer.parseInt(propertyComponents[1]);
						else
						{
							bw.write("ERROR INFO START\n");
							bw.write("Parameter ZeroValue should start from 1.\n");
							bw.write("ERROR INFO END\n");
						}
					}
					if(line.startsWith("Header_Attr:"))
					{
						idx = line.indexOf(':');
						header_attr = line.substring(idx + 1);						
					}
				} 
				else if (line.startsWith("RobotJoint.") || line.startsWith("AuxJoint.")) {
					// For "AuxJoint.7:x,Translational,RailTrackGantry" the axis index is 7,
					// jointType[6] becomes "Translational" and auxAxes grows by one; the value's
					// first field is ignored, and the third is read only for AuxJoint lines.
					lineParts = line.split(":",2);
					propertyComponents = lineParts[0].split("\\.", 2);
					
					int idx = Integer.parseInt(propertyComponents[1]);
					
					propertyComponents = lineParts[1].split(",");
										
					jointType[idx-1] = propertyComponents[1];
					if (line.startsWith("AuxJoint.")) {
						if (propertyComponents[2].equals("RailTrackGantry"))
							auxAxes++;
						if (propertyComponents[2].equals("EndOfArmTooling"))
							extAxes++;
						if (propertyComponents[2].equals("WorkpiecePositioner"))
							posAxes++;
					}
				}
				else {
					// Matched case-insensitively anywhere in the line; the text after the first
					// colon becomes the tool name.
					Pattern p = Pattern.compile("ToolProfile\\.\\d+:", Pattern.CASE_INSENSITIVE);
		    
					Matcher m = p.matcher(line);

					if(m.find())
					{
						int idx = line.indexOf(':');
						String toolName = line.substring(idx + 1);
						toolProfileList.add(toolName);
		           }
				 }
				
				lineno++;
				line = inputFile.readLine();
			}
			
			inputFile.close();
			
			// Order matters: the header announces the position counts, the positions follow, then
			// the instructions that refer to them.
			WriteVersion(bw);
			WriteHeader(bw);
			WritePositions(bw);
			WriteProgram(bw);
			
			bw.close();
		}
		catch(IOException ex)
		{
			// Errors are reported; the output may be left partially written.
			System.err.println(ex);
		}catch(ArrayIndexOutOfBoundsException ex)
		{
			System.err.println(ex);
		}
	}

	//----------------------------------------------------------------------
	public void WriteVersion(BufferedWriter bw)
	{
		try
		{
			bw.write("VERSION INFO START\n");
			bw.write("EXAMPLESOFT INC. NRL TEACH Motoman DRESSUP DOWNLOADER VERSION 5 RELEASE 17\n");
			bw.write("COPYRIGHT EXAMPLESOFT INC. 1986-2006, ALL RIGHTS RESERVED\n");
			bw.write("VERSION INFO END\n");
		}
		catch(IOException ex)
		{
			ex.getMessage();
		}
	}
	//----------------------------------------------------------------------
	public void WriteHeader(BufferedWriter bw)
	{
		try
		{
			bw.write("DATA FILE START " + m_ProgramName + ".jbi\n");
			bw.write("/JOB\n");
			bw.write("//NAME " + m_ProgramName + "\n");
			bw.write("//POS\n");
			// Writes robot, base and station position counts followed by three zeros; with 5 moves
			// and one rail axis only, the line is "///NPOS 5,5,0,0,0,0".
			bw.write("///NPOS "+moveCounter+",");

			if(auxAxes > 0) 
				bw.write(moveCounter+",");
			else 
				bw.write("0,");

			if(extAxes > 0 || posAxes > 0) 
				bw.write(moveCounter+",");
			else 
				bw.write("0,");

			bw.write("0,0,0\n");
			
			// -1 is written when no "ToolProfile.<n>:" line named the first tool.
			bw.write("///TOOL "+toolProfileList.indexOf(firstTool)+"\n");
			bw.write("///POSTYPE PULSE\n");
			bw.write("///PULSE\n");
		}
		catch(IOException ex)
		{
			ex.getMessage();
		}
	}
	//----------------------------------------------------------------------
	public void WriteProgram(BufferedWriter bw)
	{
		try
		{
			// The ///DATE line holds the time of conversion, not of the source program.
			SimpleDateFormat mrcDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			Date d = new Date();
			String d_str = mrcDateFormat.format(d);
			bw.write("//INST\n");
			bw.write("///DATE "+d_str+"\n");
			bw.write("///ATTR "+header_attr+"\n");
			bw.write("///GROUP1 RB1\n");

			// Only lines holding MOVL, MOVJ or MOVC followed by whitespace are rebuilt; all other
			// lines are copied unchanged.
			Pattern p = Pattern.compile("MOV[LJC]\\s+", Pattern.CASE_INSENSITIVE);
			String[] lineParts = {"", "", ""};
			int iArc;
			String line;

			for(int ii=0; ii<m_NRLProgram.size(); ii++)
			{
				line = (String) m_NRLProgram.get(ii);

				Matcher m = p.matcher(line);
	    			  		
				if(m.find())
				{
					// Splits into instruction, position variable and remainder, e.g. "MOVL C00001
					// V=100" gives "MOVL", "C00001", "V=100"; a move line with fewer than three
					// tokens throws ArrayIndexOutOfBoundsException, which ends the conversion in
					// the constructor.
					lineParts = line.split("[ \\t]+", 3);

					bw.write(lineParts[0] + " " + lineParts[1]);

					// output aux axes if available
					if((auxAxes + extAxes + posAxes) > 0) 
					{
						if(auxAxes > 0 ) 
							bw.write(" BC" + lineParts[1].substring(1));
						if(extAxes > 0 || posAxes > 0 ) 
							bw.write(" EC" + lineParts[1].substring(1));
					}

					// an ARCO instruction on the same line goes to a line of its own
					iArc = lineParts[2].indexOf("ARCO");
					// ARCO found at index 0 of the remainder stays on the move line; found later,
					// the text from ARCO onward gets a line of its own.
					if( iArc > 0 )
					{
						bw.write(" " + lineParts[2].substring(0, iArc) + "\n");
						bw.write(lineParts[2].substring(iArc) + "\n");
					}
					else
						bw.write(" " + lineParts[2] +"\n");
				}
				else
				{
					bw.write(line+"\n");
				}
			}
			// END closes the job body and DATA FILE END closes the block opened in WriteHeader.
			bw.write("END\n");

			bw.write("DATA FILE END\n");

		}
		catch(IOException ex)
		{
			ex.getMessage();
		}
	}
	//----------------------------------------------------------------------
	public void WritePositions(BufferedWriter bw)
	{
		String robotMotionActProperty = "DNBRobotMotionActivity.ActivityName:";
		String jointPosProperty = "DNBRobotMotionActivity.JointPosition:";
		String tagNameProperty = "DNBRobotMotionActivity.TagName:";
		// Unlike the other prefixes, this one uses '@' rather than '.' before the name.
		String posRegProperty = "DNBRobotMotionActivity@PosReg:";
		String toolProfileProperty = "ToolProfile.ProfileName:";
		
		String tool = firstTool;
		String lastTool = firstTool;
		String propertyValue = "";
		String posReg = "";
		
		// Reused across activities and across all three sections without being cleared, so an
		// activity lacking a JointPosition line repeats the previous values.
		String[] saAxisValues={ "","","","","",""};
		
		String[] values;
		
		String tagName = "";
		ArrayList tagsOutput =  new ArrayList(1);
		boolean outputPos = false;
		
		String[] propertyComponents = {"" , ""};
		String currentLine;
						
		try
		{			
			for(int ii=0; ii < m_V5Properties.size(); ii++)
			{
				currentLine = (String) m_V5Properties.get(ii);
				
				// Every property line needs a colon; without one, index 1 throws
				// ArrayIndexOutOfBoundsException and the conversion stops.
				propertyComponents = currentLine.split(":" , 2);
				
				propertyValue = propertyComponents[1];
				
				
				// handle robot positions
				if( currentLine.startsWith(robotMotionActProperty) )
				{
					outputPos = false;
					
					// Consumes the lines after an activity name up to the next one, gathering that
					// activity's tag, joints, tool and register.
					ii++;
					while(ii < m_V5Properties.size())
					{
						currentLine = (String) m_V5Properties.get(ii);
						
						if( currentLine.startsWith(robotMotionActProperty) ) break;
						
						propertyComponents = currentLine.split(":" , 2);
						propertyValue = propertyComponents[1];
						
						if( currentLine.startsWith(tagNameProperty) )
						{
							tagName = propertyValue;
							
							// A tag is written only the first time it appears; later activities
							// with the same tag still update tool and register but print nothing.
							if(!tagsOutput.contains(tagName))
							{
								tagsOutput.add(tagName);
								outputPos = true;
							}
						}
						if( currentLine.startsWith(jointPosProperty) )
						{
							// The first six space-separated values are the robot joints; fewer
							// than six throws.
							values = propertyValue.split(" ");
							double dJointVal;
							for(int jj=0; jj<6; jj++)
							{
								dJointVal = Double.parseDouble(values[jj]);
								// With resolution 1440, zero offset 10 and a rotational joint
								// value of 90, this stores "370".
								saAxisValues[jj] = JointToEncoderConversion(jj + 1, dJointVal);
							}
						}
						
						if( currentLine.startsWith(toolProfileProperty) )
						{
							tool = propertyValue;
						}
						if( currentLine.startsWith(posRegProperty) )
						{
							posReg = propertyValue;
						}
						ii++;
					}
					// step back so the outer loop sees the next activity line
					ii -= 1;
					
					// tagName and the axis values carry over from earlier activities, so the error
					// block can appear only before the first tag or joint line.
					if(!tagName.equals("") &&
					   !saAxisValues[0].equals("") && !saAxisValues[1].equals("") && !saAxisValues[2].equals("") &&
					   !saAxisValues[3].equals("") && !saAxisValues[4].equals("") && !saAxisValues[5].equals("") )
					{
						if(outputPos)
						{
							// A tool change is emitted just before the first position that uses
							// the new tool.
							if(!tool.equals(lastTool)) 
							{ 
								bw.write("///TOOL "+toolProfileList.indexOf(tool)+"\n"); 
								lastTool = tool;
							}
							
							bw.write(tagName+ "=");
							bw.write(saAxisValues[0]);
							for(int jj=1; jj<6; jj++)
							{
								bw.write("," + saAxisValues[jj]);
							}
							bw.write("\n");
						}
					}
					else
					{
						bw.write("ERROR INFO START\n");
						bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
						bw.write("ERROR INFO END\n");
					}
				}
			}
			
			// handle aux axis
			if(auxAxes > 0) 
			{
				// The BC section always starts with tool 0 and names each entry "BC" plus the
				// position register.
				bw.write("///TOOL 0\n");
				
				tagsOutput.clear();
				for(int ii=0; ii < m_V5Properties.size(); ii++)
				{
					currentLine = (String) m_V5Properties.get(ii);
					
					propertyComponents = currentLine.split(":" , 2);
					
					propertyValue = propertyComponents[1];
					
					// handle robot positions
					if( currentLine.startsWith(robotMotionActProperty) )
					{
						outputPos = false;
						ii++;
						while(ii < m_V5Properties.size())
						{
							currentLine = (String) m_V5Properties.get(ii);
							
							if( currentLine.startsWith(robotMotionActProperty) ) break;
							
							propertyComponents = currentLine.split(":" , 2);
							
							propertyValue = propertyComponents[1];
							
							if(currentLine.startsWith(tagNameProperty))
							{
								tagName = propertyValue;
								
								if(!tagsOutput.contains(tagName))
								{
									tagsOutput.add(tagName);
									outputPos = true;
								}
							}
							if( currentLine.startsWith(posRegProperty) )
							{
								posReg = propertyValue;
							}
							if( currentLine.startsWith(jointPosProperty) )
							{
								values = propertyValue.split(" ");
								double dJointVal;
								for(int jj=0; jj<auxAxes; jj++)
								{
									// Rail values follow the six robot values, so the first rail
									// axis reads values[6] and is converted as axis 7.
									dJointVal = Double.parseDouble(values[jj + 6]);
									saAxisValues[jj] = JointToEncoderConversion(jj + 1 + 6, dJointVal);
								}
							}
	
							ii++;
						}
						ii -= 1;
						// posReg also carries over, so only activities before the first register
						// line fail here.
						if(!posReg.equals("") )
						{
							if(outputPos)
							{
								bw.write("BC" + posReg + "=");
								bw.write(saAxisValues[0]);
								for(int jj=1; jj<auxAxes; jj++)
								{
									bw.write("," + saAxisValues[jj]);
								}
								bw.write("\n");
							}
						}
						else
						{
							bw.write("ERROR INFO START\n");
							bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
							bw.write("ERROR INFO END\n");
						}
					}
				}
			}
			
			// handle external axis
			if((extAxes + posAxes) > 0) 
			{
		    	// Tool 0 is written here only when the BC section has not already written it.
		    	if(auxAxes == 0) bw.write("///TOOL 0\n");
		        
				tagsOutput.clear();
				
		        for(int ii=0; ii < m_V5Properties.size(); ii++)
				{
					currentLine = (String) m_V5Properties.get(ii);
					
					propertyComponents = currentLine.split(":" , 2);
					
					propertyValue = propertyComponents[1];
					
					// handle robot positions
					if( currentLine.startsWith(robotMotionActProperty) )
					{
						outputPos = false;
						ii++;
						while(ii < m_V5Properties.size())
						{
							currentLine = (String) m_V5Properties.get(ii);
							
							if( currentLine.startsWith(robotMotionActProperty) ) break;
							
							propertyComponents = currentLine.split(":" , 2);
							
							propertyValue = propertyComponents[1];
								
							if( currentLine.startsWith(tagNameProperty) )
							{
								tagName = propertyValue;
								
								if(!tagsOutput.contains(tagName))
								{
									tagsOutput.add(tagName);
									outputPos = true;
								}
							}
							if( currentLine.startsWith(posRegProperty) )
							{
								posReg = propertyValue;
							}
							if( currentLine.startsWith(jointPosProperty) )
							{
								values = propertyValue.split(" ");
								double dJointVal;
								for(int jj=0; jj<(extAxes+posAxes); jj++)
								{
									// Values follow robot and rail values; with one rail axis and
									// two external axes, values[7] and values[8] are converted as
									// axes 8 and 9.
									dJointVal = Double.parseDouble(values[jj + 6 + auxAxes]);
									saAxisValues[jj] = JointToEncoderConversion(jj + 1+ 6 + auxAxes, dJointVal);
								}
							}
							ii++;
						}
						ii -= 1;
						if(!posReg.equals("") )
						{
							if(outputPos)
							{
								bw.write("EC" + posReg + "=");
								bw.write(saAxisValues[0]);
								for(int jj=1; jj < (extAxes+posAxes); jj++)
								{
									bw.write("," + saAxisValues[jj]);
								}
								bw.write("\n");
							}
						}
						else
						{
							bw.write("ERROR INFO START\n");
							bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
							bw.write("ERROR INFO END\n");
						}
					}
				}
		        
			}
		}
	catch(IOException ex)
	{
		ex.getMessage();
	}
	   
	}
	
	//----------------------------------------------------------------------
	// converts a joint value of the given DOF (1-based) to a rounded encoder pulse count
	public String JointToEncoderConversion(int iDOFnumber, double dJointVal)
	{
		double dval = 0;
		
		// iDOFnumber must lie in 1..12; a joint type other than the two handled leaves dval at 0,
		// giving "0".
		if(jointType[iDOFnumber - 1].equals("Rotational"))
		{
			dval = (dJointVal * resolution[iDOFnumber - 1])/ 360.0 + zeroOffset[iDOFnumber -1];
		}
		else if(jointType[iDOFnumber - 1].equals("Translational"))
		{
			// Translational values are scaled by 1000 and not divided by 360; 0.25 with resolution
			// 200 and offset 0 gives 50000.
			dval = dJointVal*resolution[iDOFnumber - 1]*1000 + zeroOffset[iDOFnumber - 1];
		}
		
		// Rounds to the nearest integer for both signs, so -2.7 becomes -3. NaN becomes 0.
		int iVal = (int) Math.round(dval);
		
		return String.valueOf(iVal);
	}
}
