/*
 * Holds two values of independent types in final fields, set once and read back as given.
 */
package app.tuple;

public class Pair<A, B>
{
	private final A first;
	private final B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A first()
	{
		return this.first;
	}

	public B second()
	{
		return this.second;
	}
}
