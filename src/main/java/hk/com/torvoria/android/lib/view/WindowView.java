/*
 * Callback interfaces that HtmlWindowView invokes: page initialization, alert dismissal, confirm
 * choice, prompt choice with input text, and the chosen option index.
 */
package hk.com.torvoria.android.lib.view;

public interface WindowView {
	public interface InitializationEventListener {
		public void initialized();
	}
	
	public interface AlertButtonActionListener {
		public void actionPerformed();
	}
	
	public interface ConfirmButtonActionListener {
		public void actionPerformed(boolean isYesClicked);
	}
	
	public interface PromptButtonActionListener {
		public void actionPerformed(boolean isYesClicked, String inputText);
	}
	
	public interface OptionButtonActionListener {
		public void actionPerformed(int buttonIndex);
	}
}
