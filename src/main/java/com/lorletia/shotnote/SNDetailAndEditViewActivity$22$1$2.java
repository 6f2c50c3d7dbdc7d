package com.lorletia.shotnote;

class SNDetailAndEditViewActivity$22$1$2 implements Runnable {

	private final SNDetailAndEditViewActivity$22$1 outer;
	
	SNDetailAndEditViewActivity$22$1$2(
			SNDetailAndEditViewActivity$22$1 outer) {
		
		this.outer = outer;
	}

	@Override
	public void run() 
	{
		SNGlobal.toastFinish(outer.callback.activity);
	}
	
}
