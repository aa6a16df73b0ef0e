/*
 * Keeps the indirect objects in the order they are added, numbers each with the running count, and
 * writes them in that order, so the n-th object written is object n. The count also sizes the
 * cross-reference table through getEntries.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The document's objects, numbered from 1 in the order they are added.
 */
public class ObjectTable
{
	private ArrayList<PdfObject> objects = new ArrayList<PdfObject>();
	private PdfObject root;
	private int count = 0;

	public void setRoot(PdfObject root)
	{
		this.root = root;
	}

	/**
	 * The object to be added next: the root set at the start, then a fresh one once it is added.
	 */
	public PdfObject nextObject()
	{
		// Number 0 means not yet added: the same pending object comes back on every call until add
		// numbers it, and only then is a fresh one made.
		if (root == null || root.getNumber() != 0)
		{
			root = new PdfObject();
		}
		return root;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void add(PdfObject object)
	{
		// Pre-increment, so the first object gets 1, which get finds again at list index number -
		// 1.
		object.setNumber(++count);
		objects.add(object);
	}

	public int count()
	{
		return count;
	}

	/**
	 * Numbers start at 1; a number that no object holds gives null.
	 */
	public PdfObject get(int number)
	{
		return number >= 1 && number <= objects.size() ? objects.get(number - 1) : null;
	}

	/**
	 * Entries of the cross-reference table, entry 0 included.
	 */
	public int getEntries()
	{
		return count + 1;
	}

	void write(CountingWriter writer)
		throws IOException
	{
		for (PdfObject object : objects)
		{
			object.write(writer);
		}
	}
}
