/*
 * Base for documents written whole to a stream; subclasses give the result.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DocumentBase
{
	public abstract boolean write(OutputStream output) throws IOException;
}
