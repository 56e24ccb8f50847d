package com.meltatra.im.server;

import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.MessageConverter;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Hands each non-text message part to the external command named by
 * iim_server.conversion.external.command and replaces the part with the command's result.
 */
public class ExternalDocumentConverter extends MessageConverter {

	static final String INPUTFILE_MACRO = "%i";
	static final String OUTPUTFILE_MACRO = "%o";
	static final String FILENAME_MACRO = "%f";
	static final String CONTENTTYPE_MACRO = "%c";
	
	static final String FORMAT_OPTION = "iim_server.conversion.external.command";
	static String _cmdFormat;
	
	static {
		ServerConfig sc = ServerConfig.getServerConfig();
		// Read once when the class loads; a changed command takes effect only when the class is
		// loaded again.
		_cmdFormat = sc.getSetting(FORMAT_OPTION);
	}

	public void convert(MessagePart part) throws Exception {
		
		String contentType = ((ReadOnlyMessagePart)part).getContentType();
		// The prefix test is case-sensitive; only parts whose type starts with "text/" pass
		// untouched.
		if (! contentType.startsWith("text/")) {
		    
			InputStream in = ((ReadOnlyMessagePart)part).getInputStream();
			// convert document from inputfile to outputfile
			InputStream converted = convertAttachment(contentType, ((ReadOnlyMessagePart)part).getContentName(), in);

			// Identity test: only the very stream passed in counts as unchanged.
			if (converted == in) { // no conversion done
				return;
			}
			if (converted == null) { // no output file generated, discard message part
				part.clearContent();
			} else {
				part.setContent(converted,null);
				converted.close();
			}
		}
	}
	
	public InputStream convertAttachment(String type, String filename, InputStream in) throws Exception {

		// save input stream in a new temp file whose name ends in the last path component of the name
		String baseName = (filename == null) ? null : new File(filename).getName();
		// The temp name ends in the original file name so the command can go by its extension,
		// e.g. "a/b/report.doc" gives something like iim123-report.doc; a null name gives a
		// "-null" suffix.
		File inputFile = File.createTempFile("iim", "-" + baseName);
		String inputFileName = inputFile.getPath();
		FileOutputStream fos = new FileOutputStream(inputFileName,false);
		byte b[] = new byte[1024];
		int len;

		while ((len = in.read(b)) != -1) {
			fos.write(b,0,len);
		}
		fos.close();

		// The command writes its result next to the input, e.g. iim123-report.doc.cvt.
		String outputFileName = inputFileName + ".cvt";
		// Build command line using macros, one argument at a time
		StringTokenizer st = new StringTokenizer(_cmdFormat);
		// Tokens are split on whitespace before substitution, so a file name with spaces stays one
		// argument: "conv %i %o" always gives three arguments.
		String[] cmdArray = new String[st.countTokens()];
		StringBuffer cmd = new StringBuffer();
		for (int i = 0; i < cmdArray.length; i++) {
			String arg = StringUtility.substitute(st.nextToken(), INPUTFILE_MACRO, inputFileName);
			arg = StringUtility.substitute(arg, OUTPUTFILE_MACRO, outputFileName);
			arg = StringUtility.substitute(arg, FILENAME_MACRO, filename);
			arg = StringUtility.substitute(arg, CONTENTTYPE_MACRO, type);
			cmdArray[i] = arg;
			if (i > 0) {
				cmd.append(' ');
			}
			cmd.append(arg);
		}
		
		Log.out.debug("Invoking external command: " + cmd);
		// its output is not read, so it goes nowhere rather than fill a pipe and block the command
		Process p = new ProcessBuilder(cmdArray).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks the calling thread until the command exits; there is no time limit.
		int status = p.waitFor();
		Log.out.debug("external command status: " + status);
		
		if (status == 0) in = new FileInputStream(inputFile); // read before the file is deleted
		inputFile.delete();
		
		// Exit status contract: 0 means the input file was converted in place and is returned; 255
		// or -1 means an output file was written, and if none exists null is returned so the part
		// is cleared; any other status throws.
		switch (status) {
		case 255: // exit(-1) as Unix reports it
		case -1: // output file generated
			    FileInputStream out = null;
			    File outputFile = new File(outputFileName);
		        if (outputFile.exists()) {
			        out = new FileInputStream(outputFile);
			        outputFile.delete();
		        }
			return out;   
		case 0: return in; // input file converted in place
		default:
			throw new Exception("converter failed with status " + status);
		}
	}

}
