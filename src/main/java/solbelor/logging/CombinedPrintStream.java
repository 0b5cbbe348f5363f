/*
 * Splits one stream of printed output into several PrintStreams, so a single print call lands in
 * every target, for instance the console and a log file together. The constructor hands the first
 * given stream to the PrintStream superclass and keeps the whole array. Each overridden print,
 * println, printf and write method then loops over that array in argument order. Because the loop
 * has no try/catch, a child that throws stops the write before it reaches the later children.
 */
package solbelor.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

public class CombinedPrintStream extends PrintStream {

	/**
	 * Targets in the order the constructor received them. This is the caller's own array, not a
	 * copy, so later changes to that array change where output goes.
	 */
	private PrintStream[] children;

	public CombinedPrintStream(PrintStream ... out) {
		// At least one stream must be passed: with none, out[0] throws
		// ArrayIndexOutOfBoundsException before the object exists.
		super(out[0]);
		this.children =out;
	}
	@Override
	public boolean checkError() {
		boolean error=false;
		for(PrintStream ps:children){
			// The non-short-circuiting |= asks every child, so each one's error state is checked,
			// and the result is true if any child reports an error.
			error|=ps.checkError();
		}
		return error;
	}

	@Override
	public void close() {
		for(PrintStream ps:children){
			ps.close();
		}
	}

	@Override
	public void flush() {
		for(PrintStream ps:children){
			ps.flush();
		}
	}

	@Override
	public void print(boolean b) {
		for(PrintStream ps:children){
			ps.print(b);
		}
	}

	@Override
	public void print(char c) {
		for(PrintStream ps:children){
			ps.print(c);
		}
	}

	@Override
	public void print(char[] s) {
		for(PrintStream ps:children){
			ps.print(s);
		}
	}

	@Override
	public void print(double d) {
		for(PrintStream ps:children){
			ps.print(d);
		}
	}

	@Override
	public void print(float f) {
		for(PrintStream ps:children){
			ps.print(f);
		}
	}

	@Override
	public void print(int i) {
		for(PrintStream ps:children){
			ps.print(i);
		}
	}

	@Override
	public void print(long l) {
		for(PrintStream ps:children){
			ps.print(l);
		}
	}

	@Override
	public void print(Object obj) {
		for(PrintStream ps:children){
			ps.print(obj);
		}
	}

	@Override
	public void print(String s) {
		for(PrintStream ps:children){
			ps.print(s);
		}
	}

	@Override
	public PrintStream printf(Locale l, String format, Object... args) {
		for(PrintStream ps:children){
			ps.printf(l, format, args);
		}
		// Returning this rather than a child's result keeps chained calls such as
		// printf(...).println() going to all targets.
		return this;
	}

	@Override
	public PrintStream printf(String format, Object... args) {
		for(PrintStream ps:children){
			ps.printf(format, args);
		}
		return this;
	}

	@Override
	public void println() {
		for(PrintStream ps:children){
			ps.println();
		}	
	}

	@Override
	public void println(boolean x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(char x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(char[] x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(double x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(float x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(int x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(long x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(Object x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void println(String x) {
		for(PrintStream ps:children){
			ps.println(x);
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		for(PrintStream ps:children){
			ps.write(buf, off, len);
		}
	}

	@Override
	public void write(int b) {
		for(PrintStream ps:children){
			ps.write(b);
		}
	}

	@Override
	public void write(byte[] buf) throws IOException {
		for(PrintStream ps:children){
			ps.write(buf);
		}
	}
}
