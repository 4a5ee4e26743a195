/*
 * Returns the selected index of b when it is not null, otherwise of l.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

final class GetInt {
  int gc(ChoiceGroup b,List l){
    int selected = 0;
    if(b != null){
        selected =b.getSelectedIndex();
      }else{
        selected =l.getSelectedIndex();
      }
        return selected;
    }
}
