# Prints the launcher's menu context on the glasses as one number, read by
# LauncherNavigation.query: 0 when an app other than the launcher has the focus (touches go
# straight to it), else 1, plus 2 when the menu's selection is on its first item and 4 when it
# is on its last one (the launcher publishes its selection as debug.launcher.menu_edge).
focus=$(dumpsys window 2>/dev/null | grep -m 1 'mCurrentFocus')
case "$focus" in
  *[Ll]auncher*) ;;
  *) echo 0; exit 0 ;;
esac
case "$(getprop debug.launcher.menu_edge)" in
  first) echo 3 ;;
  last) echo 5 ;;
  both) echo 7 ;;
  *) echo 1 ;;
esac
