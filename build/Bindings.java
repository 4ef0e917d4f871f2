// The view bindings of the layouts in args[0], into args[1], by the Android build's generator.
import android.databinding.tool.store.LayoutFileParser;
import android.databinding.tool.util.RelativizableFile;
import android.databinding.tool.writer.*;
import java.io.File;
import java.util.List;

class Bindings {
    public static void main(String[] args) throws Exception {
        // Each file in args[0] is parsed and generated on its own, so one layout yields one
        // binding class, and the listing is not filtered by extension.
        for (File layout : new File(args[0]).listFiles()) {
            var bundle = LayoutFileParser.parseXml(RelativizableFile.fromAbsoluteFile(layout.getAbsoluteFile(), null),
                    new File(args[1], layout.getName()), "com.callavia.android", file -> file, true, false);
            // The resolver lambda answers the same app package for every package and type pair.
            var binder = ViewBinderKt.toViewBinder(new BaseLayoutModel(List.of(bundle), (pkg, type) -> "com.callavia.android"));
            ViewBinderGenerateJavaKt.toJavaFile(binder, false).writeTo(new File(args[1]));
        }
    }
}
