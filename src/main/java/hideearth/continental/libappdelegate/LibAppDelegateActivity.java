package hideearth.continental.libappdelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's base activity: the engine activity that castleanddragonDev extends.
 */
public class LibAppDelegateActivity extends Cocos2dxActivity
{
}
