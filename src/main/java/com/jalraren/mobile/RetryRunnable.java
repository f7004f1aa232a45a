package com.jalraren.mobile;

/**
 * Class RetryRunnable.
 *
 * Loads a page once no other load or animation is running, retrying up to ten times.
 */
public final class RetryRunnable implements Runnable
{
	public final MainActivity activity;
	public final int requestCode;
	public final int option;
	public final Object payload;
	public int attempts;

	public RetryRunnable(final MainActivity outer, final int aRequestCode, final int anOption, final Object params)
	{
		activity = outer;
		requestCode = aRequestCode;
		option = anOption;
		payload = params;
		attempts = 0;
	}
	
	@Override
	public final void run()
	{
		/*
		 * Synchronize watching the loading count. If while the load returned
		 * from another thread we are loading again, re-queue to be tried again
		 * soon.
		 */
		boolean pleaseStandBy;
		synchronized(MainActivity.class) { pleaseStandBy = (MainActivity.animationCount != 0) || (activity.loadingCount != 0); }
		if(pleaseStandBy) {
			++attempts;
			if(attempts <= 10)
				activity.mainHandler.schedule(this, activity, attempts*10);
		}
		else {
			synchronized(MainActivity.class) { ++activity.loadingCount; }
			activity.loadPage(requestCode, true, option, payload);
			synchronized(MainActivity.class) {
				if(--activity.loadingCount < 0) activity.loadingCount = 0;
			}
		}
	}
}
