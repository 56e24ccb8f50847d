/*
 * Runnable that gives keyboard focus to the owning chat editor's editor component when it runs.
 */
package unnamed;

class FocusRequester implements Runnable
{
    
    
    private final ChatEditor owner;
    
    
    FocusRequester(ChatEditor owner){
        
        this.owner = owner;
        
    }
    
    
    public final void run(){
        
        owner.editor.requestFocus();
        
    }
    
}
