/*
 * Callback whose execute step may fail with I/O, XML or zip exceptions.
 */
package com.garsalix.ofd.core;

import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;

public abstract class OfdSignatureApCallback {

	public abstract void execute() throws IOException, DocumentException, ZipException;

}
