/*
 * Maps a stage percentage onto overall progress across several blocks, where each block owns
 * 100/total of the bar. Download fills the first half of a block's share, extraction the next
 * quarter and encryption the last quarter. Any other type, such as NORMAL_PROGRESS, returns the
 * percentage unchanged.
 */
package hk.com.torvoria.android.lib.data;

public class EBookProgressStatusDelegate extends ProgressStatusDelegate
{		
	public static int FILE_DOWNLOAD = 0;
	public static int FILE_EXTRACT = 1;
	public static int FILE_ENCRYPT = 2;
	public static int NORMAL_PROGRESS = 5;
	int type = FILE_DOWNLOAD;
	int progressCompletedBlock = 0;
	int progressTotalBlock = 1;
	
	@Override
	public int getDisplayProgressPercentage( final int percentage )
	{
		int finalPercentage = percentage;
		if ( this.type == FILE_DOWNLOAD)
		{
			// Uses integer arithmetic. With 4 blocks, 1 completed and a percentage of 60, download
			// gives 60/8 + 100/4 = 7 + 25 = 32, extract gives 60/16 + 50/4 + 25 = 3 + 12 + 25 =
			// 40, and encrypt gives 3 + 18 + 25 = 46.
			finalPercentage = ( finalPercentage / ( this.progressTotalBlock * 2 ) ) + ( this.progressCompletedBlock * 100 / this.progressTotalBlock );
		}
		else if ( this.type == FILE_EXTRACT)
		{
			finalPercentage = ( finalPercentage / ( this.progressTotalBlock * 4 ) ) + ( 50 / this.progressTotalBlock ) + ( this.progressCompletedBlock * 100 / this.progressTotalBlock );
		}
		else if ( this.type == FILE_ENCRYPT)
		{
			finalPercentage = ( finalPercentage / ( this.progressTotalBlock * 4 ) ) + ( 75 / this.progressTotalBlock ) + ( this.progressCompletedBlock * 100 / this.progressTotalBlock );
		}
		return finalPercentage;
	}

	public void setType(final int statusType)
	{
		this.type = statusType;
	}
	
	public void setProgressBlockStatus( final int progressTotalBlock, final int progressCompletedBlock )
	{
		// Clamps the total to at least 1 so the divisions above never divide by zero, and raises a
		// negative completed count to 0.
		if (progressTotalBlock <= 0)
			this.progressTotalBlock = 1;
		else
			this.progressTotalBlock = progressTotalBlock;
		
		if (progressCompletedBlock < 0)
			this.progressCompletedBlock = 0;
		else
			this.progressCompletedBlock = progressCompletedBlock;
	}
}
