/*
 * Orders device entries by updatedAt, ascending, so the least recently updated entry comes first.
 */
package bluetooth.scan;

import java.util.Comparator;

public class TimestampComparator implements Comparator
{
	/**
	 * The scanner argument is ignored.
	 */
	public TimestampComparator(DeviceScanner scanner)
	{
	
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		DeviceScanner.DeviceEntry first = (DeviceScanner.DeviceEntry)o1;
		DeviceScanner.DeviceEntry second = (DeviceScanner.DeviceEntry)o2;
		if (first.updatedAt < second.updatedAt)
		{
			return -1;
		}
		else if (first.updatedAt == second.updatedAt)
		{
			return 0;
		}		
		
		return 1;
	}
}
